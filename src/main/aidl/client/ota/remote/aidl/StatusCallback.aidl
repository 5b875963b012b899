package client.ota.remote.aidl;

/** A/B apply reports of OTAUpdateService2. */
interface StatusCallback {
    void onProgress(int progress);
    void onComplete();
    void onPause();
    void onError(int errorCode);
}
