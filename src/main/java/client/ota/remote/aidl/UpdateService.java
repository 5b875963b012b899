/*
 * Declares the update service's operations along with a local-only Stub. A client turns the bound
 * IBinder into this interface through asInterface and then calls it directly. Callbacks are
 * registered before an update, or passed when the update starts.
 */
package client.ota.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder of OTAUpdateService2. Written by hand, not by aidl, because startUpdate has two
 * overloads; the service runs in this app, so only the local Stub is needed.
 */
public interface UpdateService extends IInterface {

    int getStatus() throws RemoteException;

    void checkUpdates(UpdateCallback callback) throws RemoteException;

    /** Downloads the ROM at url, checks it against checksum and applies it. */
    void startUpdate(String url, String checksum, UpdateCallback updateCallback, StatusCallback statusCallback) throws RemoteException;

    /** Applies the package at path, with no download. */
    void startUpdate(String path, String checksum, UpdateCallback updateCallback) throws RemoteException;

    void registerCallbacks(UpdateCallback updateCallback, StatusCallback statusCallback) throws RemoteException;

    void addStatusCallback(StatusCallback statusCallback) throws RemoteException;

    void unregisterCallback(StatusCallback statusCallback) throws RemoteException;

    abstract class Stub extends Binder implements UpdateService {
        private static final String DESCRIPTOR = "client.ota.remote.aidl.UpdateService";

        /**
         * Attaching the interface under DESCRIPTOR is what lets asInterface find this object again
         * through queryLocalInterface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static UpdateService asInterface(IBinder binder) {
            // Returns null for a null binder. It also returns null when the binder has no local
            // interface under DESCRIPTOR, as with a binder from another process, because no proxy
            // is ever built.
            return binder == null ? null : (UpdateService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
