/*
 * STAND-IN: the device's update_engine, which can't run here. A Robolectric shadow of
 * android.os.UpdateEngine (registered in robolectric.properties): applyPayload reads the payload
 * from the file at the given offset and size, checks it against the FILE_SIZE and FILE_HASH
 * headers, then reports status and progress on the bound callback and success (reboot needed);
 * a bad or mismatched payload gets an error code, cancel() a cancellation.
 */
package com.android.update.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.UpdateEngine;
import android.os.UpdateEngine.ErrorCodeConstants;
import android.os.UpdateEngine.UpdateStatusConstants;
import android.os.UpdateEngineCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

@Implements(value = UpdateEngine.class, isInAndroidSdk = false)
public class ShadowUpdateEngine {
    /** update_engine's kUserCanceled. */
    public static final int USER_CANCELED = 48;
    private static final int[] STATUSES = {UpdateStatusConstants.DOWNLOADING, UpdateStatusConstants.DOWNLOADING,
            UpdateStatusConstants.DOWNLOADING, UpdateStatusConstants.VERIFYING, UpdateStatusConstants.FINALIZING,
            UpdateStatusConstants.FINALIZING, UpdateStatusConstants.UPDATED_NEED_REBOOT};
    private static final float[] PERCENTS = {0f, 0.5f, 1f, 0f, 0.5f, 1f, 1f};

    private UpdateEngineCallback callback;
    private Handler handler;
    private boolean running;

    /**
     * This constructor connects to nothing, while the real UpdateEngine looks up the update_engine
     * binder service.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback, Handler handler) {
        this.callback = callback;
        // With a null handler this stub posts callbacks to the main looper, while the real
        // UpdateEngine then calls them directly on a binder thread.
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        return true;
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback) {
        return bind(callback, null);
    }

    @Implementation
    protected void applyPayload(String url, long offset, long size, String[] headers) {
        int error = verify(new File(url.replaceFirst("^file://", "")), offset, size, headers);
        running = true;
        if (error == ErrorCodeConstants.SUCCESS)
            step(0);
        else
            handler.post(() -> finish(error));
    }

    @Implementation
    protected void cancel() {
        if (!running)
            return;
        running = false;
        handler.post(() -> {
            callback.onStatusUpdate(UpdateStatusConstants.IDLE, 0f);
            callback.onPayloadApplicationComplete(USER_CANCELED);
        });
    }

    /** One status report a main-looper task, so that a cancel from a callback stops the next. */
    private void step(int i) {
        handler.post(() -> {
            if (!running)
                return;
            callback.onStatusUpdate(STATUSES[i], PERCENTS[i]);
            if (!running)
                return;
            if (i + 1 < STATUSES.length)
                step(i + 1);
            else
                finish(ErrorCodeConstants.SUCCESS);
        });
    }

    private void finish(int errorCode) {
        running = false;
        callback.onPayloadApplicationComplete(errorCode);
    }

    private static int verify(File file, long offset, long size, String[] headers) {
        byte[] payload = new byte[(int) size];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (offset < 0 || offset + size > in.length())
                return ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
            in.seek(offset);
            in.readFully(payload);
        } catch (IOException e) {
            return ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
        }
        if (size < 4 || !new String(payload, 0, 4, StandardCharsets.US_ASCII).equals("CrAU"))
            return ErrorCodeConstants.PAYLOAD_MISMATCHED_TYPE_ERROR;
        String fileSize = null, fileHash = null;
        for (String header : headers) {
            if (header.startsWith("FILE_SIZE="))
                fileSize = header.substring("FILE_SIZE=".length());
            else if (header.startsWith("FILE_HASH="))
                fileHash = header.substring("FILE_HASH=".length());
        }
        if (fileSize == null || Long.parseLong(fileSize) != size)
            return ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR;
        try {
            String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(payload));
            if (!hash.equals(fileHash))
                return ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR;
        } catch (Exception e) {
            return ErrorCodeConstants.ERROR;
        }
        return ErrorCodeConstants.SUCCESS;
    }
}
