/*
 * STAND-IN: the device-control app's OTA service (component R.string.device_control_package /
 * com.android.devicecontrol.services.OTAOperationsService, action com.wbc.ACTION_OTA), which is
 * another app and can't be had here. Its configs come from its own settings (the fields below);
 * rebootCheck is recorded so that a run can see it.
 */
package com.android.update.stubs;

import android.util.Log;

import client.ota.remote.aidl.ConfigsCallback;
import client.ota.remote.aidl.DeviceControl;

import java.util.concurrent.atomic.AtomicInteger;

public class DeviceControlStandIn extends DeviceControl.Stub {
    private static final String TAG = "DeviceControlStandIn";
    public volatile boolean verification = true;
    /** Minutes between OTA checks. */
    public volatile int interval = 60;
    public volatile boolean inTimeWindow;
    public volatile boolean allowLocal = true;
    public final AtomicInteger rebootChecks = new AtomicInteger();
    private final AtomicInteger senderIds = new AtomicInteger();

    @Override
    public void registerConfigsCallback(ConfigsCallback callback) throws android.os.RemoteException {
        Log.i(TAG, "registerConfigsCallback: allowLocal=" + allowLocal);
        callback.onConfigsResult(true, senderIds.incrementAndGet(), allowLocal);
    }

    @Override
    public void getConfigs(ConfigsCallback callback) throws android.os.RemoteException {
        Log.i(TAG, "getConfigs: verification=" + verification + " interval=" + interval);
        callback.onConfigsResultSchedule(verification, interval, inTimeWindow, allowLocal);
    }

    @Override
    public void rebootCheck() {
        Log.i(TAG, "rebootCheck #" + rebootChecks.incrementAndGet());
    }
}
