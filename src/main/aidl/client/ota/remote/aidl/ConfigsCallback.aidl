package client.ota.remote.aidl;

/** Configs answered by the device-control service. */
interface ConfigsCallback {
    void onConfigsResult(boolean success, int value, boolean isAllowLocal);
    void onConfigsResultSchedule(boolean verification, int interval, boolean isInTimeWindow, boolean isAllowLocal);
}
