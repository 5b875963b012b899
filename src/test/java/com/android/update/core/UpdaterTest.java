/*
 * Robolectric test that writes small zips to the Updater's package path and checks that prepare
 * rejects each one that isn't a usable A/B package.
 */
package com.android.update.core;

import static org.junit.Assert.assertThrows;

import com.android.update.Update;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    /**
     * ZipOutputStream deflates entries by default, so every entry written here is compressed.
     */
    private static void zip(Updater updater, String... names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(updater.getUpdatePackage()))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write("FILE_SIZE=1\n".getBytes());
            }
        }
    }

    @Test
    public void prepareRefusesWhatIsNotAnABPackage() throws Exception {
        // Uses the Updater made in the Application's onCreate, which Robolectric runs before the
        // test.
        Updater updater = Update.getInstance().getUpdater();
        // No zip has been written at this point, so the missing-file check fails first.
        assertThrows(UpdaterException.Failure.class, updater::prepare);
        zip(updater, "payload_properties.txt");
        // A package without payload.bin fails the entry check.
        assertThrows(UpdaterException.Failure.class, updater::prepare);
        // payload.bin compressed: update_engine can't read it in place
        zip(updater, "payload.bin", "payload_properties.txt");
        assertThrows(UpdaterException.Failure.class, updater::prepare);
    }
}
