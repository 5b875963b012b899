package client.ota.remote.aidl;

import android.os.Bundle;

/** Update check and download reports of OTAUpdateService2. */
interface UpdateCallback {
    void onProgress(int progress);
    void onError(String error, int errorCode);
    void onResult(in Bundle romInfoBundle);
}
