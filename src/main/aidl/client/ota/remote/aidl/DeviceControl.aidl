package client.ota.remote.aidl;

import client.ota.remote.aidl.ConfigsCallback;

/** The device-control app's OTA service. */
interface DeviceControl {
    void registerConfigsCallback(ConfigsCallback callback);
    void getConfigs(ConfigsCallback callback);
    void rebootCheck();
}
