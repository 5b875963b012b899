/*
 * Turns update.zip in the app's files directory into an update_engine request. prepare() opens the
 * zip, keeps the properties lines as headers, and locates payload.bin's raw bytes by offset and
 * size. start() binds the engine callbacks and asks the engine to apply that byte range. Engine
 * status and completion codes are mapped onto the STATE_ constants and pushed to optional
 * listeners. Calls must go prepare() then start(), since start() uses the offset, size and headers
 * that prepare() stored.
 */
package com.android.update.core;

import android.content.Context;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Applies an A/B update package (a zip holding payload.bin, stored, and payload_properties.txt)
 * through the device's update_engine.
 */
public class Updater {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARED = 1;
    public static final int STATE_RUNNING = 2;
    /** The engine is verifying the payload and reports no progress. */
    public static final int STATE_PAUSED = 3;
    public static final int STATE_ERROR = 4;
    public static final int STATE_REBOOT_REQUIRED = 5;
    /** update_engine's error code for a cancelled apply. */
    private static final int USER_CANCELED = 48;

    private final UpdateEngine engine = new UpdateEngine();
    private final File updatePackage;
    /**
     * Changes only through setState, which drops repeats, so the state listener fires once per
     * real change.
     */
    private int state = STATE_IDLE;
    /**
     * Byte position of payload.bin's data within the zip file. It is valid only after prepare().
     */
    private long payloadOffset;
    private long payloadSize;
    /**
     * The trimmed, non-blank lines of payload_properties.txt, such as FILE_SIZE=1, passed to
     * applyPayload as its headers.
     */
    private String[] headers;
    private IntConsumer onStateChange;
    private IntConsumer onStatusChange;
    private DoubleConsumer onProgress;
    private IntConsumer onPayloadApplied;

    public Updater(Context context) {
        updatePackage = new File(context.getFilesDir(), "update.zip");
    }

    public File getUpdatePackage() {
        return updatePackage;
    }

    public int getState() {
        return state;
    }

    public void setOnStateChangeListener(IntConsumer listener) {
        onStateChange = listener;
    }

    public void setOnStatusChangeListener(IntConsumer listener) {
        onStatusChange = listener;
    }

    public void setOnProgressListener(DoubleConsumer listener) {
        onProgress = listener;
    }

    public void setOnPayloadAppliedListener(IntConsumer listener) {
        onPayloadApplied = listener;
    }

    /** Finds payload.bin in the package and reads payload_properties.txt as the headers. */
    public void prepare() throws UpdaterException.Failure {
        // Fails before opening anything when the package is absent or is a directory.
        if (!updatePackage.isFile())
            throw new UpdaterException.Failure("No update package at " + updatePackage);
        try (ZipFile zip = new ZipFile(updatePackage)) {
            ZipEntry payload = zip.getEntry("payload.bin");
            ZipEntry properties = zip.getEntry("payload_properties.txt");
            // The engine reads payload.bin in place by offset and size, so it must be stored
            // uncompressed. A deflated entry would hand the engine compressed bytes.
            if (payload == null || properties == null || payload.getMethod() != ZipEntry.STORED)
                throw new UpdaterException.Failure("Not an A/B update package: " + updatePackage);
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(properties), StandardCharsets.UTF_8))) {
                // Blank lines are dropped and the rest are trimmed, so a trailing newline or
                // padding whitespace adds no empty header.
                for (String line; (line = reader.readLine()) != null; )
                    if (!line.trim().isEmpty())
                        lines.add(line.trim());
            }
            headers = lines.toArray(new String[0]);
            // ZipFile exposes no data offset, so the local headers are walked by hand. For a
            // stored entry, getSize is also the byte count on disk.
            payloadOffset = dataOffset("payload.bin", zip);
            payloadSize = payload.getSize();
        } catch (IOException e) {
            throw new UpdaterException.Failure("Can't read update package: " + e.getMessage());
        }
        // Reached only when every step above succeeded. Any failure throws first, leaving the
        // state unchanged.
        setState(STATE_PREPARED);
    }

    /** Walks the zip's local headers to where the named entry's data starts. */
    private long dataOffset(String name, ZipFile zip) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(updatePackage, "r")) {
            // Starts at byte 0 and hops from local header to local header in file order. The
            // central directory's order is not used.
            long pos = 0;
            // 30 bytes is the fixed part of a zip local header, which comes before the
            // variable-length name and extra field.
            byte[] header = new byte[30];
            while (true) {
                file.seek(pos);
                file.readFully(header);
                // Anything other than a local-header signature here means the walk ran past the
                // last entry, so the name is reported missing.
                if (le(header, 0, 4) != 0x04034b50)
                    throw new IOException(name + " not found");
                int flags = (int) le(header, 6, 2);
                int nameLength = (int) le(header, 26, 2);
                int extraLength = (int) le(header, 28, 2);
                byte[] entryName = new byte[nameLength];
                file.readFully(entryName);
                String entry = new String(entryName, StandardCharsets.UTF_8);
                // Example: a header at 0 with the 11-byte name payload.bin and no extra field puts
                // the data at 0 + 30 + 11 + 0 = 41.
                long data = pos + 30 + nameLength + extraLength;
                if (entry.equals(name))
                    return data;
                // Skips the entry's data using its compressed size from the central directory,
                // because a local header followed by a data descriptor may carry zero sizes.
                pos = data + zip.getEntry(entry).getCompressedSize();
                if ((flags & 8) != 0) {
                    // a data descriptor follows, with or without its signature
                    file.seek(pos);
                    byte[] signature = new byte[4];
                    file.readFully(signature);
                    // The descriptor holds a CRC and two 4-byte sizes, 12 bytes in all, plus 4
                    // more when it opens with its optional signature.
                    pos += le(signature, 0, 4) == 0x08074b50 ? 16 : 12;
                }
            }
        }
    }

    /**
     * Little-endian read of length bytes at offset. For bytes {0x01, 0x02} and length 2 it builds
     * 0x0201, which is 513. The 0xff mask keeps bytes above 0x7f from sign-extending.
     */
    private static long le(byte[] bytes, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--)
            value = (value << 8) | (bytes[offset + i] & 0xff);
        return value;
    }

    /** Hands the prepared payload to update_engine. */
    public void start() {
        // The callback is bound before applyPayload, and it reads the listener fields at call
        // time, so listeners set or cleared later still take effect.
        engine.bind(new UpdateEngineCallback() {
            @Override
            public void onStatusUpdate(int status, float percent) {
                Log.i("Updater", "engine status " + status + " " + percent);
                if (onStatusChange != null)
                    onStatusChange.accept(status);
                // VERIFYING maps to STATE_PAUSED and skips the progress listener. Statuses other
                // than the three named here change neither state nor progress.
                if (status == UpdateEngine.UpdateStatusConstants.VERIFYING) {
                    setState(STATE_PAUSED);
                } else if (status == UpdateEngine.UpdateStatusConstants.DOWNLOADING
                        || status == UpdateEngine.UpdateStatusConstants.FINALIZING) {
                    setState(STATE_RUNNING);
                    if (onProgress != null)
                        onProgress.accept(percent * 100.0);
                }
            }

            @Override
            public void onPayloadApplicationComplete(int errorCode) {
                Log.i("Updater", "payload applied: " + errorCode);
                // The raw code reaches the listener before the state changes, so the listener
                // still sees the pre-completion state through getState.
                if (onPayloadApplied != null)
                    onPayloadApplied.accept(errorCode);
                // Success waits for a reboot, the cancel code returns to idle, and any other code
                // marks an error.
                if (errorCode == UpdateEngine.ErrorCodeConstants.SUCCESS)
                    setState(STATE_REBOOT_REQUIRED);
                else
                    setState(errorCode == USER_CANCELED ? STATE_IDLE : STATE_ERROR);
            }
        });
        // The state moves to RUNNING before the engine is asked, so getState reports running right
        // after start, even before the first status update.
        setState(STATE_RUNNING);
        engine.applyPayload("file://" + updatePackage.getAbsolutePath(), payloadOffset, payloadSize, headers);
    }

    public void cancel() {
        // The outcome of the cancel arrives later through onPayloadApplicationComplete, where the
        // cancel code maps back to STATE_IDLE.
        engine.cancel();
    }

    private void setState(int newState) {
        if (state == newState)
            return;
        state = newState;
        if (onStateChange != null)
            onStateChange.accept(newState);
    }
}
