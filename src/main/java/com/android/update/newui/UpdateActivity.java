/*
 * Drives the OTA update screens through two bound services: a device control service that answers
 * with configuration, and OTAUpdateService2, which checks for, downloads and applies updates.
 * Binder callbacks arrive off the main thread and become handler messages. Each message's what
 * code picks the fragment shown in R.id.settingsFragment and is kept in state for error handling.
 * onCreate binds the update service directly when the launching intent carries a validated ROM;
 * otherwise it binds device control first and binds the update service from the configs callback.
 * Dialogs and fragments call back through UpdateActionListener.
 */
package com.android.update.newui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import client.ota.data.json.JsonHelper;
import client.ota.data.model.rom.RomInfo;
import client.ota.remote.aidl.ConfigsCallback;
import client.ota.remote.aidl.DeviceControl;
import client.ota.remote.aidl.StatusCallback;
import client.ota.remote.aidl.UpdateCallback;
import client.ota.remote.aidl.UpdateService;

import com.android.update.core.Preferences;
import com.android.update.services.OTAUpdateService2;
import com.cloud.weupdate.R;

import java.io.File;

public class UpdateActivity extends FragmentActivity implements UpdateActionListener {
    /**
     * Device control binder, set in boxConnection and used only to register configsCallback.
     */
    DeviceControl boxControl;
    Intent serviceIntent;
    private UpdateService updateService;
    /**
     * Current progress screen, created by showProgressFragment and updated by progress messages.
     */
    private ProgressCallback progressFragment;
    /**
     * ROM being offered or installed; null means no update is known, which makes the service
     * connection start a fresh check.
     */
    private RomInfo romInfo;
    private OptionsView optionsFragment;
    private ServiceConnection boxConnection;
    private ServiceConnection serviceConnection;
    /**
     * Each instance's own bindings. onDestroy uses them to decide whether to unbind.
     */
    private boolean boxConnected;
    private boolean serviceConnected;
    /**
     * Whether the options screen lists the local update entry; it comes from device control or
     * from PREF_ALLOW_LOCAL.
     */
    private boolean localAllowed;
    /**
     * Set once a download progress message has arrived; onDestroy reads it.
     */
    private boolean progressing;
    /**
     * Last handler code, also set directly by onConfirm. It starts at 1, the no-update code, and
     * selects the branch taken in updateCallback.onError.
     */
    private int state = 1;
    /**
     * Raw result bundle, kept so a later connection can replay it through updateCallback.onResult.
     */
    private Bundle validatedRomBundle;
    /**
     * Command extra from the launching intent; it stays 0 unless onCreate reads one, and becomes
     * -1 when that extra is absent.
     */
    private int command;

    /**
     * Main-looper handler; each binder callback posts here so fragment transactions run on the UI
     * thread. Codes: 1 no update, 0 update found, 2 download progress, 3 progress screen, 4
     * paused, 5 apply progress, 6 finished.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Recorded before the switch, so state follows every code, including codes with no
            // case.
            state = msg.what;
            Log.i("UpdateActivity", "handleMessage: " + msg.what);
            switch (msg.what) {
                case 1:
                    romInfo = null;
                    showOptions(false, localAllowed);
                    break;
                case 0:
                    romInfo = (RomInfo) msg.obj;
                    showInfoFragment();
                    break;
                case 2:
                    progressing = true;
                    // arg2 carries the progress value; arg1 is not used.
                    showDownloading(msg.arg2);
                    break;
                case 3:
                    showProgressFragment();
                    break;
                case 4:
                    resumeUpdate();
                    break;
                case 5:
                    showProgress(msg.arg2);
                    break;
                case 6:
                    showABInfo();
                    break;
            }
        }
    };

    private ConfigsCallback configsCallback = new ConfigsCallback.Stub() {

        // Saves the local-update flag in PREF_ALLOW_LOCAL so a later launch with a validated ROM
        // can read it, then binds OTAUpdateService2 with command 1. serviceConnection takes over
        // from there.
        private void bindUpdateService(boolean isAllowed) {
            Preferences.putBoolean(getApplicationContext(), "PREF_ALLOW_LOCAL", isAllowed);
            serviceIntent = new Intent(UpdateActivity.this, OTAUpdateService2.class);
            Log.i("UpdateActivity", "Starting ota update service binding...");
            localAllowed = isAllowed;
            serviceIntent.putExtra("com.android.update.extra.COMMAND", 1);
            serviceIntent.putExtra("EXTRA_IS_LOCAL_ALLOWED", localAllowed);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Both config replies bind the same way; the success, sender and burst arguments do not
        // affect it.
        @Override
        public void onConfigsResult(boolean success, int senderId, boolean isAllowed) {
            Log.i("UpdateActivity", "onConfigsResult Thread: " + Thread.currentThread());
            bindUpdateService(isAllowed);
        }

        @Override
        public void onConfigsResultSchedule(boolean success, int senderId, boolean isBurst, boolean isAllowed) {
            Log.i("UpdateActivity", "onConfigsResultSchedule Thread: " + Thread.currentThread());
            bindUpdateService(isAllowed);
        }
    };

    /**
     * Callbacks for the apply stage; each one only posts a code: 5 with progress, 4 on pause, 6 on
     * completion and also 6 on error.
     */
    private StatusCallback statusCallback = new StatusCallback.Stub() {
        @Override
        public void onProgress(int progress) {
            Message mes = new Message();
            mes.what = 5;
            mes.arg2 = progress;
            // The handler field is null after onDestroy, so callbacks that arrive later are
            // dropped here.
            if (handler != null)
                handler.sendMessage(mes);
        }

        @Override
        public void onComplete() {
            if (handler != null)
                handler.sendEmptyMessage(6);
        }

        @Override
        public void onPause() {
            if (handler != null)
                handler.sendEmptyMessage(4);
        }

        @Override
        public void onError(int errorCode) {
            // An error posts the same code 6 as onComplete, so it ends on the done screen too.
            if (handler != null)
                handler.sendEmptyMessage(6);
            else Log.i("UpdateActivity", "Handler is null");
        }
    };

    /**
     * Callbacks for checking and downloading.
     */
    private UpdateCallback updateCallback = new UpdateCallback.Stub() {
        @Override
        public void onProgress(int progress) {
            Log.i("UpdateActivity", "Received progress: " + progress + " thread: " + Thread.currentThread().getName());
            if (handler != null) {
                Message mes = new Message();
                mes.arg2 = progress;
                mes.what = 2;
                handler.sendMessage(mes);
            }
        }

        @Override
        public void onError(String error, int errorCode) {
            Log.e("UpdateActivity", "Error: " + error + " code: " + errorCode);
            // Posted to the main looper because state and the fragment manager must be used on the
            // UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // state 1 means the check failed, so options are shown again with the error
                    // dialog on top. State 2 means the download failed, except for
                    // ERROR_UPDATE_RUNNING, which only shows a toast. Any other state shows
                    // nothing.
                    switch (state) {
                        case 1:
                            showOptions(false, localAllowed);
                            showErrorDialog(state);
                            break;
                        case 2:
                            if (errorCode == OTAUpdateService2.ERROR_UPDATE_RUNNING) {
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            showErrorDialog(state);
                            break;
                    }
                }
            });
        }

        @Override
        public void onResult(Bundle romInfoBundle) {
            Log.i("UpdateActivity", "onUpdateResult Thread= " + Thread.currentThread().getName());
            // Stored even when null, so a later replay reports no update.
            validatedRomBundle = romInfoBundle;
            if (romInfoBundle != null) {
                String updateInfo = romInfoBundle.getString("JSON_RESPONSE");
                Log.i("UpdateActivity", "On OTA result: " + updateInfo);
                // Parsed here on the binder thread; the parsed object also travels in msg.obj.
                romInfo = JsonHelper.getInstance().getParser().parse(updateInfo, RomInfo.class);
            }

            if (handler != null) {
                Message mes = new Message();
                // Example: a bundle with JSON_RESPONSE yields code 0 and the available-update
                // screen, while a null bundle yields code 1 and the options screen.
                if (romInfoBundle != null) {
                    mes.obj = romInfo;
                    mes.what = 0;
                } else
                    mes.what = 1;
                handler.sendMessage(mes);
            }
        }
    };

    private void showProgress(int progress) {
        Log.i("UpdateActivity", "onProgressAB= " + progress);
        // progressFragment must already exist; code 5 follows the download, whose screen created
        // it.
        progressFragment.setProgress(progress, getString(R.string.running_update_ab));
    }

    private void showOptions(boolean shouldCheckOTA, boolean localAllowed) {
        optionsFragment = UpdateOptionsFragment.newInstance(localAllowed, shouldCheckOTA);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settingsFragment, (UpdateOptionsFragment) optionsFragment);
        transaction.commit();
    }

    private void showErrorDialog(int status) {
        // Showing a DialogFragment after the state is saved would throw, so the dialog is skipped
        // while the activity is stopped.
        if (!getSupportFragmentManager().isStateSaved()) {
            WrongUpdateDialog dialog = WrongUpdateDialog.newInstance(status);
            // The status lets the dialog's try-again choose between retrying the download (2) and
            // running a new check.
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "TAG");
        }
    }

    private void showDownloading(int progress) {
        // Created on demand when download progress arrives before any progress screen exists.
        if (progressFragment == null)
            showProgressFragment();
        progressFragment.setProgress(progress, getString(R.string.status_system_downloading));
    }

    private void showABInfo() {
        Log.i("UpdateActivity", "showABInfoUI");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settingsFragment, UpdateDoneFragment.newInstance());
        transaction.commit();
    }

    private void resumeUpdate() {
        // A pause cancels the running progress display and switches the bar to indeterminate mode.
        progressFragment.cancel();
        progressFragment.showIndeterminate(true);
    }

    private void showProgressFragment() {
        progressFragment = UpdateProgressFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settingsFragment, (UpdateProgressFragment) progressFragment);
        // commitNow attaches the fragment at once, so progress updates that follow can call into
        // it.
        transaction.commitNow();
    }

    private void showInfoFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Uses the current romInfo, so it must be set first, as the code 0 case does.
        transaction.replace(R.id.settingsFragment, UpdateAvailableFragment.newInstance(romInfo));
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // Device control connection; registering configsCallback makes the service report configs,
        // and that reply then binds the update service.
        boxConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.i("UpdateActivity", "Box control service is connected");
                boxControl = DeviceControl.Stub.asInterface(iBinder);
                boxConnected = true;
                try {
                    boxControl.registerConfigsCallback(configsCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.i("UpdateActivity", "Box control service is disconnected");
                boxConnected = false;
            }
        };

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.i("UpdateActivity", "Service is connected");
                updateService = UpdateService.Stub.asInterface(iBinder);
                serviceConnected = true;
                try {
                    // Order matters. A finished update shows the done screen first. With no ROM, a
                    // check runs. With a ROM from the intent and command 2 or 0, a validated ROM
                    // starts the download at once, and an unvalidated one is replayed as a result
                    // to show the available-update screen.
                    if (updateService.getStatus() == OTAUpdateService2.STATUS_DONE && statusCallback != null) {
                        Log.i("UpdateActivity", "Showing end");
                        // Called directly on the local stub, this posts code 6 just as a remote
                        // call would.
                        statusCallback.onComplete();
                    } else if (romInfo == null) {
                        Log.i("UpdateActivity", "Rom is null, checking updates...");
                        updateService.checkUpdates(updateCallback);
                    } else if (command == 2 || command == 0) {
                        Log.i("UpdateActivity", "Command: " + command);
                        if (romInfo.isValidated())
                            onConfirm(false);
                        else
                            updateCallback.onResult(validatedRomBundle);
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.i("UpdateActivity", "Service is disconnected");
                // updateService becomes null, so onStart rebuilds the screen and the action
                // methods do nothing until a new connection.
                serviceConnected = false;
                updateService = null;
            }
        };
        // Fresh intent; the extras below decide what the service receives.
        serviceIntent = new Intent(UpdateActivity.this, OTAUpdateService2.class);
        boolean hasValidatedRomBundle = false;
        if (getIntent() != null) {
            if (getIntent().hasExtra("EXTRA_VALIDATED_ROM")) {
                validatedRomBundle = getIntent().getBundleExtra("EXTRA_VALIDATED_ROM");
                // The bundle must carry JSON_RESPONSE; it is parsed the same way as a service
                // result.
                String updateInfo = validatedRomBundle.getString("JSON_RESPONSE");
                Log.i("UpdateActivity", "On OTA result: " + updateInfo);
                romInfo = JsonHelper.getInstance().getParser().parse(updateInfo, RomInfo.class);
                command = getIntent().getIntExtra("com.android.update.extra.COMMAND", -1);
                localAllowed = getIntent().getBooleanExtra("EXTRA_IS_LOCAL_ALLOWED", false);
                hasValidatedRomBundle = true;
                serviceIntent.putExtra("EXTRA_VALIDATED_ROM", validatedRomBundle);
            }
        }

        if (hasValidatedRomBundle) {
            Log.i("UpdateActivity", "Starting ota update service binding...");
            // The intent's local-allowed extra is replaced by the value saved from the last
            // configs reply, or false if none was saved.
            localAllowed = Preferences.getBoolean(this, "PREF_ALLOW_LOCAL", false);
            serviceIntent.putExtra("com.android.update.extra.COMMAND", 1);
            serviceIntent.putExtra("EXTRA_IS_LOCAL_ALLOWED", localAllowed);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Log.i("UpdateActivity", "Get configurations first, binding to box control...");
            // Device control lives in another package, named by a string resource, with this fixed
            // service class and action.
            ComponentName name = new ComponentName(getApplicationContext().getString(R.string.device_control_package), "com.android.devicecontrol.services.OTAOperationsService");
            Intent intent = new Intent("com.wbc.ACTION_OTA");
            intent.setComponent(name);
            bindService(intent, boxConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // While a download is under way, this instance's callbacks are handed to the service again
        // before unbinding.
        if (progressing && updateService != null)
            try {
                updateService.registerCallbacks(updateCallback, statusCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        // When Preferences.isUpdating reports true, the status callback is also added to the
        // service.
        if (Preferences.isUpdating() && updateService != null) {
            try {
                updateService.addStatusCallback(statusCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Only connections that reached onServiceConnected are unbound; the flags belong to this
        // instance and are cleared on disconnect.
        if (serviceConnection != null && serviceConnected) {
            unbindService(serviceConnection);
        }
        serviceConnection = null;
        if (boxConnected && boxConnection != null) {
            unbindService(boxConnection);
        }
        boxConnection = null;
        // Queued messages are cleared and the field nulled, so callbacks that check handler stop
        // posting.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
    }


    @Override
    public void onConfirm(boolean localUpdate) {
        // Does nothing without a connected service and a ROM.
        if (updateService == null || romInfo == null)
            return;

        Log.i("UpdateActivity", "on confirm clicked");
        try {
            if (!localUpdate) {
                // state 2 is set before the call, so updateCallback.onError reports a download
                // error as such.
                state = 2;
                showProgressFragment();
                // A remote update downloads romInfo's URL and reports both stages. A local update
                // passes romInfo's path, as set by onLocalUpdate, and only updateCallback.
                updateService.startUpdate(romInfo.getUrl(), romInfo.getChecksum(), updateCallback, statusCallback);
            } else
                updateService.startUpdate(romInfo.getPath(), romInfo.getChecksum(), updateCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unregisterCallbacks() {
        // Only the status callback is removed; the update callback stays registered.
        try {
            if (updateService != null)

                updateService.unregisterCallback(statusCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkUpdates() {
        // Results come back through updateCallback.onResult as code 0 or 1.
        if (updateService != null) {
            try {
                Log.i("UpdateActivity", "Checking OTA updates...");
                updateService.checkUpdates(updateCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLocalUpdate() {
        File root = Environment.getExternalStorageDirectory();
        Log.i("UpdateActivity", "Local update: " + Environment.getExternalStorageDirectory().getPath());
        // Scans only the top level of external storage; listFiles returns null on error, which
        // keeps the default text.
        File[] files = root.listFiles();
        String path = getString(R.string.no_local_update);
        if (files != null) {
            // Each name containing ".zip" overwrites path, so the last match in listing order
            // wins; if a.zip and b.zip are listed in that order, b.zip is used.
            for (File file : files) {
                if (file.getName().contains(".zip"))
                    path = file.getAbsolutePath();
            }
        }
        // romInfo is replaced by one holding only the path, which onConfirm(true) later reads
        // along with this object's checksum.
        romInfo = new RomInfo();
        romInfo.setPath(path);
        LocalUpdateDialog d = LocalUpdateDialog.newInstance(path);
        d.setListener(this);
        d.show(getSupportFragmentManager(), "TAG2");
    }

    @Override
    public void dismissOptions() {
        // Goes through the options fragment so it shows its spinner before asking this activity to
        // check.
        if (optionsFragment != null)
            optionsFragment.checkUpdates();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground. Once the update service is connected the screen
        // follows it, so a return redoes nothing. command is set only together with romInfo in
        // onCreate, so command 2 implies romInfo came from the intent.
        if (updateService != null)
            return;
        // Otherwise the options screen opens in its loading state until a result or an error
        // replaces it.
        if (command == 2 && romInfo.isValidated())
            onConfirm(false);
        else
            showOptions(true, localAllowed);
    }

}
