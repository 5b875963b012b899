/*
 * Runs TestActivity under Robolectric with a Host on a temporary folder and judges it only by the
 * ERROR lines it logs under its own tag. A first click with no package must log none of these. A
 * click after a package is written to the Updater's package path must log progress 0.0 and then a
 * completion code of 48, and afterwards the Updater must be idle.
 */
package com.android.update.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.android.update.Update;
import com.android.update.core.Updater;
import com.android.update.stubs.Host;
import com.cloud.weupdate.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keeps only ERROR-priority messages of the TestActivity tag, so the progress and completion
     * lines checked below count only if they are logged at that level.
     */
    private static List<String> logged() {
        return ShadowLog.getLogsForTag("TestActivity").stream().filter(l -> l.type == Log.ERROR)
                .map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void buttonAppliesTheDownloadedPackageAndCancelsOnProgress() throws Exception {
        try (Host host = new Host(tmp.newFolder())) {
            TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
            Updater updater = Update.getInstance().getUpdater();
            activity.findViewById(R.id.bt).performClick();
            // idle() runs the tasks the first click posted, so any failure it logs is there before
            // the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no package: Failure only", logged().isEmpty());

            // writeRom computes a FILE_HASH that matches the payload, so ShadowUpdateEngine's
            // verify accepts this package and the apply starts.
            Host.writeRom(updater.getUpdatePackage(), "system image", null);
            activity.findViewById(R.id.bt).performClick();
            // 48 is ShadowUpdateEngine.USER_CANCELED, the code its cancel() reports, so the apply
            // ended by cancellation rather than by success.
            Host.waitFor("the apply to end", () -> logged().contains("onEnginePayloadApplicationComplete = 48"));
            assertTrue(logged().contains("onProgressUpdate = 0.0"));
            assertEquals(Updater.STATE_IDLE, updater.getState());
        }
    }
}
