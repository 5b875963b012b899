/*
 * The host's part of running the app under Robolectric, what Android would do and this machine
 * lacks: it starts the OTA server stand-in on a folder and points the app's setting at it, gives
 * WorkManager this app, and binds the device-control stand-in and OTAUpdateService2 for the
 * intents that the app binds.
 */
package com.android.update.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.android.update.core.Preferences;
import com.android.update.services.OTAUpdateService2;
import com.cloud.weupdate.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Host implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final DeviceControlStandIn deviceControl = new DeviceControlStandIn();
    public final OtaServer server;
    public final OTAUpdateService2 updateService;

    public Host(File romFolder) throws IOException {
        server = new OtaServer(romFolder);
        Preferences.putString(app, "PREF_OTA_SERVER", server.updateUrl());
        Preferences.setUpdating(false); // as in a new process: no update runs
        // as in a new process: WorkManager runs on this app, not on the app of an earlier test
        if (WorkManagerImpl.getInstance(app).getApplicationContext() != app) {
            Configuration config = ((Configuration.Provider) app).getWorkManagerConfiguration();
            WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
        }
        ShadowApplication shadow = shadowOf(app);
        shadow.setUnbindServiceCallsOnServiceDisconnected(false); // Android calls it only when a bound service dies
        Intent control = new Intent("com.wbc.ACTION_OTA").setComponent(new ComponentName(
                app.getString(R.string.device_control_package), "com.android.devicecontrol.services.OTAOperationsService"));
        shadow.setComponentNameAndServiceForBindServiceForIntent(control, control.getComponent(), deviceControl);
        Intent update = new Intent(app, OTAUpdateService2.class);
        updateService = Robolectric.buildService(OTAUpdateService2.class, update).create().get();
        shadow.setComponentNameAndServiceForBindServiceForIntent(update, update.getComponent(), updateService.onBind(update));
    }

    /** Writes an A/B update package: payload_properties.txt (deflated) and payload.bin (stored). */
    public static File writeRom(File zip, String payloadText, String fileHash) throws Exception {
        // The payload here is only the "CrAU" magic followed by the given text, and
        // payload_properties.txt gets only FILE_HASH and FILE_SIZE. In a real A/B package,
        // payload.bin is a full update_engine payload with a manifest and signatures, and the
        // properties also list METADATA_HASH and METADATA_SIZE.
        byte[] payload = ("CrAU" + payloadText).getBytes(StandardCharsets.UTF_8);
        if (fileHash == null)
            fileHash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(payload));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("payload_properties.txt"));
            out.write(("FILE_HASH=" + fileHash + "\nFILE_SIZE=" + payload.length + "\n").getBytes(StandardCharsets.UTF_8));
            ZipEntry entry = new ZipEntry("payload.bin");
            CRC32 crc = new CRC32();
            crc.update(payload);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(payload.length);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(payload);
        }
        return zip;
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() {
        server.close();
    }
}
