/*
 * Binds to an OTA device-control service in another package. When started with the GET_CONFIGS
 * action, it asks that service for OTA settings, stores the allow-local flag, schedules or cancels
 * the periodic OTA job, then stops itself. onStartCommand records the action and binds if not yet
 * connected. onServiceConnected then posts message 1 to a background HandlerThread, which calls
 * getConfigs; if already connected, getConfigs is called directly. Results arrive on the callback,
 * and onDestroy unbinds, drops the callback and handler and quits the thread.
 */
package com.android.update.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import client.ota.remote.aidl.ConfigsCallback;
import client.ota.remote.aidl.DeviceControl;

import com.android.update.core.Preferences;
import com.android.update.works.JobPoolingOTAUpdateWork;
import com.cloud.weupdate.R;

public class ConnectionService extends Service {
    private static final String TAG = "ConnectionService";

    private String action;

    /**
     * Static, so the value is shared by every instance in the process. onDestroy and
     * onServiceDisconnected set it back to false.
     */
    private static boolean isConnected;

    DeviceControl otaService;
    private Handler handler;
    private HandlerThread handlerThread;


    private void bindOtaService() {
        Log.i(TAG, "Binding to device control service...");
        // The package name comes from a string resource, while the service class name is fixed.
        ComponentName otaComponentName = new ComponentName(getApplicationContext().getString(R.string.device_control_package), "com.android.devicecontrol.services.OTAOperationsService");
        Intent intent = new Intent("com.wbc.ACTION_OTA");
        intent.setComponent(otaComponentName);

        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so other components can start this service but cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "on create...");
        handlerThread = new HandlerThread("OSER");
        handlerThread.start();
        // getConfigs runs on this background looper instead of the main thread, where
        // onServiceConnected is delivered.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==1){
                    try {
                        otaService.getConfigs(callback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        if(isConnected){
            Log.i(TAG,"unbinding device control service...");
            unbindService(connection);
            isConnected = false;
        }
        connection = null;
        callback = null;
        // Queued messages are removed before the thread quits, so a pending getConfigs does not
        // run after teardown.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        handlerThread.quitSafely();
        handlerThread = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // The action is kept so the connection callback can act on it once binding completes. A
        // sticky restart delivers no intent, and so no action.
        action = intent != null ? intent.getAction() : null;
        if (!isConnected) {
            bindOtaService();
        }else{
            if(action!=null && action.equals("com.weupdate.ACTION_GET_CONFIGS")) {
                Log.i(TAG,"Service is bound, getting configs...");
                try {
                    // On this path the call runs on the main thread that delivers onStartCommand,
                    // not through the handler.
                    otaService.getConfigs(callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        // The default return is START_STICKY, which leads to the null-intent restart handled
        // above.
        return super.onStartCommand(intent, flags, startId);
    }

    private ConfigsCallback callback = new ConfigsCallback.Stub() {
        // Called on a binder thread of this process. The 20-second sleep blocks that thread before
        // the job is scheduled or cancelled.
        private void applyConfigs(boolean verification, int interval,boolean isInTimeWindow, boolean isAllowLocal) {
            Log.i(TAG, "After getting values: isVerificationEnabled = " + verification + " interval = " + interval+" isInTimeWindow="+isInTimeWindow+" allowLocal= "+isAllowLocal);
            Preferences.putBoolean(getApplicationContext(),"PREF_ALLOW_LOCAL",isAllowLocal);
            try {
                Thread.sleep(20000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Scheduling needs both verification on and a positive interval. For example,
            // verification true with interval 0 cancels the job instead. isInTimeWindow is passed
            // as both the second and third arguments.
            if(verification && interval > 0){
                Log.i(TAG,"Ota enabled, scheduling periodic verification..." );
                JobPoolingOTAUpdateWork.schedule(interval,isInTimeWindow,isInTimeWindow,isAllowLocal);
            }else{
                Log.i(TAG,"Ota disabled, cancelling periodic verification..." );
                JobPoolingOTAUpdateWork.cancel();
            }
            // The service stops after each result, whichever branch ran, and onDestroy then
            // unbinds.
            stopSelf();
        }

        @Override
        public void onConfigsResult(boolean verification, int interval, boolean isAllowLocal) {
            Log.i(TAG,"onConfigsResult Thread= "+Thread.currentThread());
            // The plain result carries no time window, so false is passed for it.
            applyConfigs(verification,interval,false,isAllowLocal);
        }

        @Override
        public void onConfigsResultSchedule(boolean verification, int interval,boolean isInTimeWindow, boolean isAllowLocal) {
            Log.i(TAG,"onConfigsResultSchedule Thread= "+Thread.currentThread());
            applyConfigs(verification,interval,isInTimeWindow,isAllowLocal);
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Service is connected Thread: "+Thread.currentThread().getName());
            otaService = DeviceControl.Stub.asInterface(service);
            isConnected = true;
            // Only the GET_CONFIGS action fetches settings; any other start just binds.
            if (action != null && action.equals("com.weupdate.ACTION_GET_CONFIGS")) {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Service is disconnected");
            otaService = null;
            isConnected = false;
        }
    };

}
