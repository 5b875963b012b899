/*
 * Tests the background side of the update app under Robolectric. ConnectionService, started with
 * the device-control action, gets configs from DeviceControlStandIn over binder and stores them or
 * schedules from them. JobPoolingOTAUpdateWork, a unique piece of WorkManager work, asks OtaServer
 * and opens UpdateActivity only when a package is there. Each test gets a Host on a fresh folder,
 * and results are read from Preferences, the unique work's WorkInfos, log lines, started
 * activities and DeviceControlStandIn's counters. tearDown cancels all work before closing the
 * server.
 */
package com.android.update.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import androidx.work.WorkManager;

import com.android.update.core.Preferences;
import com.android.update.newui.UpdateActivity;
import com.android.update.services.ConnectionService;
import com.android.update.stubs.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WorksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The folder OtaServer serves; it stays empty unless a test writes a package.
     */
    private File folder;
    private Host host;

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder();
        host = new Host(folder);
    }

    @After
    public void tearDown() throws Exception {
        // WorkManager is one static instance for all tests, as in one process
        WorkManager.getInstance(host.app).cancelAllWork().getResult().get();
        host.close();
    }

    private static boolean logged(String tag, String text) {
        // Matches a substring of a message of any priority, so messages with extra detail still
        // count.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    private int periodicChecks() throws Exception {
        // Counts work under the unique name that is not yet finished; cancelled work counts as
        // finished, so a cancel brings this to 0.
        return (int) WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("JobPoolingOTAUpdateWork").get()
                .stream().filter(work -> !work.getState().isFinished()).count();
    }

    /** Starts ConnectionService as the device-control app does and waits until it stops itself. */
    private void getConfigs() {
        // Uses the action and component that the device-control app starts, with flags 0 and start
        // id 1.
        Intent intent = new Intent("com.weupdate.ACTION_GET_CONFIGS").setClass(host.app, ConnectionService.class);
        ServiceController<ConnectionService> service = Robolectric.buildService(ConnectionService.class, intent).create().startCommand(0, 1);
        Host.waitFor("ConnectionService to stop", () -> {
            // cut short the service's 20 s pause in applyConfigs
            Thread.getAllStackTraces().forEach((thread, stack) -> {
                // This is checked on every poll because the service's thread may not have reached
                // its sleep yet. Only threads with both frames are interrupted, so other sleeping
                // threads are left alone.
                if (Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("applyConfigs"))
                        && Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("sleep")))
                    thread.interrupt();
            });
            // The wait ends once the service has called stopSelf.
            return shadowOf(service.get()).isStoppedBySelf();
        });
        // Runs onDestroy after the service has stopped itself, as Android would.
        service.destroy();
    }

    @Test
    public void connectionServiceSchedulesChecksWhenVerificationIsOn() throws Exception {
        // The configs callback carries allowLocal, which the service must store as
        // PREF_ALLOW_LOCAL. Verification is on by default, so exactly one periodic check must be
        // scheduled.
        host.deviceControl.allowLocal = true;
        getConfigs();
        assertTrue(Preferences.getBoolean(host.app, "PREF_ALLOW_LOCAL", false));
        assertEquals(1, periodicChecks());
    }

    @Test
    public void connectionServiceCancelsChecksWhenVerificationIsOff() throws Exception {
        // Schedules one check first so that there is something to cancel.
        JobPoolingOTAUpdateWork.schedule(15, false, false, false);
        assertEquals(1, periodicChecks());
        // getConfigs will now report verification as off.
        host.deviceControl.verification = false;
        getConfigs();
        assertEquals(0, periodicChecks());
    }

    @Test
    public void connectionServiceRestartedWithNoIntentOnlyBinds() {
        ServiceController<ConnectionService> service = Robolectric.buildService(ConnectionService.class).create();
        // Calls onStartCommand by hand, because startCommand on the controller would pass the
        // service's intent instead of null.
        service.get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
        // The test only checks that the service still binds device control.
        Host.waitFor("device control bound", () -> logged("ConnectionService", "Service is connected"));
        service.destroy();
    }

    @Test
    public void periodicCheckOpensUpdateActivityOnlyWhenThereIsAnUpdate() throws Exception {
        JobPoolingOTAUpdateWork.schedule(15, true, true, false);
        // The folder is empty, so the check finds nothing and starts no activity.
        Host.waitFor("a check with no update", () -> logged("JobPoolingOTAUpdateWork", "No update"));
        assertNull(shadowOf(host.app).getNextStartedActivity());

        Host.writeRom(new File(folder, "rom.zip"), "system image", null);
        // Schedules again under the same unique name, now with a package in the folder.
        JobPoolingOTAUpdateWork.schedule(15, true, true, false);
        Host.waitFor("UpdateActivity", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), opened.getComponent().getClassName());
        // The intent carries the update JSON, whose URL names this server's rom.zip, together with
        // command 2: the same extras that UpdateActivityTest.validatedRom builds.
        assertTrue(opened.getBundleExtra("EXTRA_VALIDATED_ROM").getString("JSON_RESPONSE").contains("/files/rom.zip"));
        assertEquals(2, opened.getIntExtra("com.android.update.extra.COMMAND", -1));
    }

    @Test
    public void rebootCheckWorkRunsAtStartAndAsksDeviceControl() {
        // The test starts nothing itself: the check must come on its own once Host and the app are
        // up, and only once.
        Host.waitFor("the reboot check", () -> host.deviceControl.rebootChecks.get() == 1);
        // No service connection may stay bound after device control has been asked.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }
}
