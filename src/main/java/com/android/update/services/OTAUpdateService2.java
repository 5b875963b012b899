/*
 * Bound service that does its update work on one background thread. checkUpdates fetches the
 * server's JSON and hands it back in a Bundle. startUpdate copies a ROM from an http or file URL
 * into the Updater's package file with progress, checks its SHA-256, then drives the Updater. A
 * process-wide flag in Preferences, set in begin and cleared on failure or completion, stops a
 * second update from starting. The single UpdateCallback gets download progress and errors, while
 * the StatusCallbacks get apply progress, pause, completion and engine error codes.
 */
package com.android.update.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UpdateEngine;
import android.util.Log;

import client.ota.remote.aidl.StatusCallback;
import client.ota.remote.aidl.UpdateCallback;
import client.ota.remote.aidl.UpdateService;

import com.android.update.Update;
import com.android.update.core.Preferences;
import com.android.update.core.Updater;
import com.android.update.core.UpdaterException;
import com.cloud.weupdate.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks the OTA server, downloads and verifies a ROM, and applies it through the Updater,
 * reporting to the callbacks of UpdateActivity.
 */
public class OTAUpdateService2 extends Service {
    private static final String TAG = "OTAUpdateService2";

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_APPLYING = 2;
    public static final int STATUS_FAILED = 3;
    /** The update is applied; the device needs a reboot. */
    public static final int STATUS_DONE = 4;

    /** Error codes of UpdateCallback.onError. */
    public static final int ERROR_CHECK = 1001;
    public static final int ERROR_DOWNLOAD = 1002;
    public static final int ERROR_CHECKSUM = 1003;
    public static final int ERROR_PACKAGE = 1004;
    /** An update is already running: UpdateActivity shows it as a toast only. */
    public static final int ERROR_UPDATE_RUNNING = 1008;

    /**
     * A single thread makes checks and update runs queue one after another, so two runs never
     * write the package file at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write so that report can iterate while binder threads add or remove callbacks.
     */
    private final List<StatusCallback> statusCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Volatile because binder threads set it while the worker thread reads it in run and fail.
     */
    private volatile UpdateCallback updateCallback;
    /**
     * Written by the worker thread and by Updater listeners, and read by getStatus on binder
     * threads.
     */
    private volatile int status = STATUS_IDLE;

    /**
     * Lets report send any one call to each status callback while catching RemoteException
     * separately for each callback.
     */
    private interface Report {
        void to(StatusCallback callback) throws RemoteException;
    }

    /**
     * Asks the OTA server (its address is the PREF_OTA_SERVER setting, else R.string.ota_server_url)
     * for a ROM newer than this device's build. Returns the server's JSON, or null when there is none.
     */
    public static String fetchUpdate(Context context) throws IOException {
        String server = Preferences.getString(context, "PREF_OTA_SERVER", context.getString(R.string.ota_server_url));
        // The model is URL-encoded because it may hold spaces or symbols, so "Model A" is sent as
        // Model+A. Build.TIME goes in as a plain number.
        URL url = new URL(server + "?device=" + URLEncoder.encode(Build.MODEL, "UTF-8") + "&build=" + Build.TIME);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            int code = connection.getResponseCode();
            // 204 No Content means there is no newer ROM, which callers receive as null. Any code
            // other than 200 becomes an IOException.
            if (code == HttpURLConnection.HTTP_NO_CONTENT)
                return null;
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("OTA server answered " + code);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs on every path, including the early null return and thrown errors.
            connection.disconnect();
        }
    }

    /** SHA-256 of a file in hex, the checksum that the OTA server gives. */
    private static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; )
                digest.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest())
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rewrapped, so callers handle only IOException.
            throw new IOException(e);
        }
    }

    private final UpdateService.Stub binder = new UpdateService.Stub() {
        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public void checkUpdates(UpdateCallback callback) {
            // Queued on the worker thread so the binder call returns at once. The check waits
            // behind any update already running there.
            executor.execute(() -> {
                try {
                    String json = fetchUpdate(OTAUpdateService2.this);
                    // A null Bundle tells the caller the server had nothing newer.
                    Bundle result = null;
                    if (json != null) {
                        result = new Bundle();
                        result.putString("JSON_RESPONSE", json);
                    }
                    callback.onResult(result);
                } catch (IOException e) {
                    Log.e(TAG, "Update check failed", e);
                    tell(callback, "Update check failed: " + e.getMessage(), ERROR_CHECK);
                } catch (RemoteException e) {
                    Log.e(TAG, "Callback failed", e);
                }
            });
        }

        @Override
        public void startUpdate(String url, String checksum, UpdateCallback updateCb, StatusCallback statusCb) {
            // begin refuses when an update is already marked running, and reports
            // ERROR_UPDATE_RUNNING to updateCb instead.
            if (begin(updateCb)) {
                // The list is reset to just this caller's StatusCallback, so callbacks left from
                // an earlier update get no reports.
                statusCallbacks.clear();
                statusCallbacks.add(statusCb);
                executor.execute(() -> run(url, checksum));
            }
        }

        @Override
        public void startUpdate(String path, String checksum, UpdateCallback updateCb) {
            // The local package is copied to where the Updater applies from, as a download would be.
            if (begin(updateCb))
                executor.execute(() -> run(new File(path).toURI().toString(), checksum));
        }

        @Override
        public void registerCallbacks(UpdateCallback updateCb, StatusCallback statusCb) {
            // Replaces the UpdateCallback used by a running download, so a reconnecting screen
            // takes over its progress and errors.
            updateCallback = updateCb;
            statusCallbacks.add(statusCb);
        }

        @Override
        public void addStatusCallback(StatusCallback statusCb) {
            statusCallbacks.add(statusCb);
        }

        @Override
        public void unregisterCallback(StatusCallback statusCb) {
            statusCallbacks.remove(statusCb);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Synchronized so that two startUpdate calls on different binder threads can't both see the
     * flag clear and both start.
     */
    private synchronized boolean begin(UpdateCallback updateCb) {
        if (Preferences.isUpdating()) {
            tell(updateCb, "An update is already running", ERROR_UPDATE_RUNNING);
            return false;
        }
        // Set on the binder thread before the work is queued, so a second request is refused even
        // while the first still waits on the executor.
        Preferences.setUpdating(true);
        updateCallback = updateCb;
        return true;
    }

    /** Fetches the package from url (http or file) with progress, verifies it and applies it. */
    private void run(String url, String checksum) {
        Updater updater = Update.getInstance().getUpdater();
        // The download overwrites the Updater's package file, which prepare later reads.
        File file = updater.getUpdatePackage();
        status = STATUS_DOWNLOADING;
        try {
            URLConnection connection = new URL(url).openConnection();
            // Only HTTP has a status code. File URLs, which local packages use, count as 200.
            int code = connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : HttpURLConnection.HTTP_OK;
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("server answered " + code);
            // This is -1 when the length is unknown, and then the reported progress stays at 0.
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                int shown = -1;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: 30 MiB done of 120 MiB gives 3000 / 120 = 25. Progress is sent only
                    // when the whole percent changes, so there are at most 101 calls.
                    int percent = length > 0 ? (int) (done * 100 / length) : 0;
                    if (percent != shown && updateCallback != null)
                        updateCallback.onProgress(shown = percent);
                }
            }
            // A null or empty checksum skips verification. The comparison ignores case, so
            // uppercase hex from the server still matches.
            if (checksum != null && !checksum.isEmpty() && !checksum.equalsIgnoreCase(sha256(file))) {
                fail("Checksum mismatch", ERROR_CHECKSUM);
                return;
            }
        } catch (IOException e) {
            Log.e(TAG, "Download failed", e);
            fail("Download failed: " + e.getMessage(), ERROR_DOWNLOAD);
            return;
        } catch (RemoteException e) {
            Log.e(TAG, "Callback failed", e);
        }
        apply(updater);
    }

    private void apply(Updater updater) {
        status = STATUS_APPLYING;
        // Clears any earlier status listener, so raw engine statuses aren't forwarded. Apply
        // progress and pause go to the StatusCallbacks instead.
        updater.setOnStatusChangeListener(null);
        // The Updater's double percentage is truncated to an int: 42.9 becomes 42.
        updater.setOnProgressListener(progress -> report(cb -> cb.onProgress((int) progress)));
        updater.setOnStateChangeListener(state -> {
            // Only STATE_PAUSED is forwarded, as onPause. Completion is reported through the
            // payload-applied listener.
            if (state == Updater.STATE_PAUSED)
                report(StatusCallback::onPause);
        });
        updater.setOnPayloadAppliedListener(errorCode -> {
            // Cleared before the callbacks run, so a callback that starts a new update isn't
            // refused.
            Preferences.setUpdating(false);
            if (errorCode == UpdateEngine.ErrorCodeConstants.SUCCESS) {
                status = STATUS_DONE;
                report(StatusCallback::onComplete);
            } else {
                status = STATUS_FAILED;
                report(cb -> cb.onError(errorCode));
            }
        });
        try {
            // prepare must come first, since start uses the payload offset, size and headers it
            // reads.
            updater.prepare();
            updater.start();
        } catch (UpdaterException.Failure failure) {
            Log.e(TAG, "Can't apply", failure);
            // A package that fails prepare is reported to the UpdateCallback as ERROR_PACKAGE, and
            // the update flag is freed.
            fail(failure.getMessage(), ERROR_PACKAGE);
        }
    }

    /**
     * The download, checksum and package failures all end here, which clears the running flag so
     * the caller can try again.
     */
    private void fail(String message, int code) {
        status = STATUS_FAILED;
        Preferences.setUpdating(false);
        tell(updateCallback, message, code);
    }

    /**
     * Swallows RemoteException so a dead client can't break the worker thread. The failure is only
     * logged.
     */
    private static void tell(UpdateCallback callback, String message, int code) {
        try {
            callback.onError(message, code);
        } catch (RemoteException e) {
            Log.e(TAG, "Callback failed", e);
        }
    }

    /**
     * A failing callback is logged and skipped, and the others still receive the report.
     */
    private void report(Report report) {
        for (StatusCallback callback : statusCallbacks) {
            try {
                report.to(callback);
            } catch (RemoteException e) {
                Log.e(TAG, "Status callback failed", e);
            }
        }
    }
}
