/*
 * Runs as a background work item that binds to an OTA operations service in a package named by a
 * string resource, asks it for a reboot check, then unbinds. doWork only starts the binding and
 * returns at once, so the remote call happens later, in the connection callback. The deviceControl
 * field carries the service proxy between the two callbacks.
 */
package com.android.update.works;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import client.ota.remote.aidl.DeviceControl;

import com.cloud.weupdate.R;

public class RebootCheckWork extends Worker {
    private ServiceConnection serviceConnection;
    /**
     * Set when the service connects and cleared to null when it disconnects.
     */
    DeviceControl deviceControl;

    public RebootCheckWork(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.i("RebootCheckWork", "Connecting to device control service...");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Log.i("RebootCheckWork", "Service is connected Thread= " + Thread.currentThread());
                deviceControl = DeviceControl.Stub.asInterface(binder);
                Log.i("RebootCheckWork", "Performing reboot check...");
                try {
                    // A RemoteException is only printed, so the work's result is unaffected.
                    deviceControl.rebootCheck();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // One call is all the work needs, so the binding ends here.
                getApplicationContext().unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i("RebootCheckWork", "Service is disconnected");
                deviceControl = null;
            }
        };

        // The package comes from resources while the class name is fixed, so the intent targets
        // one explicit component.
        ComponentName serviceComponent = new ComponentName(getApplicationContext().getString(R.string.device_control_package),
                "com.android.devicecontrol.services.OTAOperationsService");

        Intent intent = new Intent("com.wbc.ACTION_OTA");
        intent.setComponent(serviceComponent);
        // BIND_AUTO_CREATE starts the service if needed; the returned flag is ignored, so a failed
        // bind still reports success.
        getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // The reboot check itself runs once the service connects; the work reports success right away.
        return ListenableWorker.Result.success();
    }
}
