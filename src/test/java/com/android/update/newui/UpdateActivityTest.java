/*
 * Drives UpdateActivity end to end under Robolectric, with a Host on a fresh folder for each test:
 * the app's server setting points at OtaServer, and the device control, OTAUpdateService2 and the
 * shadowed update engine answer its bindings. A test writes a package with rom() and launches the
 * activity. It then waits for the fragment in the settings container with waitScreen and for
 * dialogs found by tag with waitDialog, clicks list options by their text, and asserts the
 * screens, the service's status and the Updater's state. Host.waitFor runs the main looper while
 * it polls, so posted callbacks advance during every wait.
 */
package com.android.update.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import client.ota.remote.aidl.UpdateService;

import com.android.update.Update;
import com.android.update.core.Preferences;
import com.android.update.core.Updater;
import com.android.update.services.OTAUpdateService2;
import com.android.update.stubs.Host;
import com.cloud.weupdate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The server's folder; only .zip files here whose modification time is newer than the
     * requested build are offered.
     */
    private File folder;
    private Host host;
    /**
     * A proxy over the binder that OTAUpdateService2 returns for a null intent; tests read its
     * getStatus to see how an update ended.
     */
    private UpdateService service;

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder("ota");
        host = new Host(folder);
        service = UpdateService.Stub.asInterface(host.updateService.onBind(null));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Each call rewrites rom.zip and so gives it a new modification time, the value OtaServer
     * compares with the build query. A null notes argument leaves the notes file as it is, so a
     * test that wants no notes relies on the fresh folder having none.
     */
    private File rom(String notes) throws Exception {
        if (notes != null)
            Files.writeString(new File(folder, "release_notes.txt").toPath(), notes);
        return Host.writeRom(new File(folder, "rom.zip"), "system image", null);
    }

    private ActivityController<UpdateActivity> launch(Intent intent) {
        // setup() takes the activity to resumed and visible, so its first check starts before this
        // returns.
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup();
    }

    private UpdateActivity launch() {
        return launch(new Intent(host.app, UpdateActivity.class)).get();
    }

    private static Fragment screen(UpdateActivity activity) {
        // The fragment now in the settings container, or null before one is attached.
        return activity.getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
    }

    private static String text(View view, int id) {
        // If the id is missing, getText throws a NullPointerException; if the view is not a
        // TextView, the cast throws a ClassCastException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for a screen of the given class that is not loading, and returns its view. */
    private static View waitScreen(UpdateActivity activity, Class<?> type) {
        // A screen that is still loading shows loading_info as its subtitle, so matching the class
        // alone could return before the check fills the screen. screen() is looked up again on
        // every poll because the fragment can be replaced between calls.
        Host.waitFor(type.getSimpleName(), () -> type.isInstance(screen(activity)) && screen(activity).getView() != null
                && !text(screen(activity).getView(), R.id.subtitle).equals(activity.getString(R.string.loading_info)));
        return screen(activity).getView();
    }

    private static List<String> options(View screen) {
        // Reads the items in display order through the list's adapter, as Strings, so that tests
        // can compare them with getString results.
        ListView list = screen.findViewById(R.id.lv_options);
        List<String> options = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            options.add((String) list.getItemAtPosition(i));
        return options;
    }

    private static void click(View screen, String option) {
        // The option is found by its text, and the click goes through the shadow so the list's
        // item-click listener runs as it would on a tap.
        shadowOf((ListView) screen.findViewById(R.id.lv_options)).performItemClick(options(screen).indexOf(option));
    }

    private static Dialog waitDialog(UpdateActivity activity, String tag, Class<?> type) {
        // These tests look for update dialogs under "TAG" and local-update dialogs under "TAG2";
        // the type check tells which dialog the tag holds at the moment.
        Host.waitFor(type.getSimpleName(), () -> type.isInstance(activity.getSupportFragmentManager().findFragmentByTag(tag)));
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void noUpdateShowsOptionsAndCheckAgainFindsOne() throws Exception {
        // With allowLocal off, the options screen offers only check_updates. With it on, as by
        // default, local_update is offered as well.
        host.deviceControl.allowLocal = false;
        UpdateActivity activity = launch();
        View options = waitScreen(activity, UpdateOptionsFragment.class);
        assertEquals(activity.getString(R.string.status_system_updated), text(options, R.id.status_title));
        assertEquals(Arrays.asList(activity.getString(R.string.check_updates)), options(options));

        // The folder was empty, so the first check found no update; writing the package now gives
        // the second check one.
        rom(null);
        click(options, activity.getString(R.string.check_updates));
        // This is checked straight after the click and before the looper runs, so the click itself
        // must set the loading state.
        assertEquals(activity.getString(R.string.loading_info), text(options, R.id.subtitle));
        assertEquals(View.VISIBLE, options.findViewById(R.id.progress).getVisibility());
        View available = waitScreen(activity, UpdateAvailableFragment.class);
        assertEquals(activity.getString(R.string.status_system_available), text(available, R.id.status_title));
    }

    @Test
    public void updateNowDownloadsAppliesAndShowsDone() throws Exception {
        // The notes are written before launch so that the update JSON carries them into
        // UpdateInfoDialog.
        rom("Security fixes.");
        ActivityController<UpdateActivity> controller = launch(new Intent(host.app, UpdateActivity.class));
        UpdateActivity activity = controller.get();
        View available = waitScreen(activity, UpdateAvailableFragment.class);
        assertEquals(Arrays.asList(activity.getString(R.string.update_now)), options(available));
        click(available, activity.getString(R.string.update_now));
        Dialog notes = waitDialog(activity, "TAG", UpdateInfoDialog.class);
        assertEquals("Security fixes.", text(notes.getWindow().getDecorView(), R.id.label_info));
        notes.findViewById(R.id.btConfirm).performClick();
        // leaving and coming back keeps the running update on screen
        controller.pause().stop().restart().start().resume();
        assertTrue(!(screen(activity) instanceof UpdateOptionsFragment));

        // a second start while the first runs is refused with 1008: a toast only
        activity.onConfirm(false);
        // Set when the progress screen is seen at least once with an indeterminate bar and an
        // empty percentage.
        boolean paused = false;
        long end = System.currentTimeMillis() + 20_000;
        // Runs the main looper one task at a time instead of idle(), so that a state which lasts a
        // single task, such as ShadowUpdateEngine's one posted VERIFYING report, can be seen
        // between tasks. It sleeps when the looper is idle because more work may be posted later.
        // After 20 s the loop gives up, and waitScreen below then waits up to 60 s more.
        while (!(screen(activity) instanceof UpdateDoneFragment) && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(5);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
            if (screen(activity) instanceof UpdateProgressFragment && screen(activity).getView() != null) {
                ProgressBar bar = screen(activity).getView().findViewById(R.id.progress_bar);
                // Uses |= so that a sighting stays recorded after the screen moves on to later
                // steps.
                paused |= bar.isIndeterminate() && text(screen(activity).getView(), R.id.tx_perc).isEmpty();
            }
        }
        View done = waitScreen(activity, UpdateDoneFragment.class);
        assertEquals(activity.getString(R.string.update_done), text(done, R.id.status_title));
        assertTrue("apply paused while verifying", paused);
        // This toast comes from the second start made above.
        assertEquals("An update is already running", ShadowToast.getTextOfLatestToast());
        // A successful run leaves the service at DONE and the Updater needing a reboot, and clears
        // the updating flag.
        assertEquals(OTAUpdateService2.STATUS_DONE, service.getStatus());
        assertEquals(Updater.STATE_REBOOT_REQUIRED, Update.getInstance().getUpdater().getState());
        assertTrue(!Preferences.isUpdating());
    }

    @Test
    public void noReleaseNotesAndCancel() throws Exception {
        rom(null);
        UpdateActivity activity = launch();
        click(waitScreen(activity, UpdateAvailableFragment.class), activity.getString(R.string.update_now));
        Dialog notes = waitDialog(activity, "TAG", UpdateInfoDialog.class);
        // rom(null) writes no notes, so the dialog falls back to no_release_notes.
        assertEquals(activity.getString(R.string.no_release_notes), text(notes.getWindow().getDecorView(), R.id.label_info));
        // Cancel must only close the dialog: after the looper runs, the service is still idle.
        notes.findViewById(R.id.btCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!notes.isShowing());
        assertEquals(OTAUpdateService2.STATUS_IDLE, service.getStatus());
    }

    @Test
    public void serverDownShowsWrongUpdateDialogAndTryAgainChecksAgain() throws Exception {
        // Points the app at a loopback port that the test expects to refuse the connection, so the
        // first check fails.
        Preferences.putString(host.app, "PREF_OTA_SERVER", "http://127.0.0.1:1/update");
        UpdateActivity activity = launch();
        Dialog wrong = waitDialog(activity, "TAG", WrongUpdateDialog.class);
        // The failed check leaves the options screen beneath the dialog.
        assertTrue(screen(activity) instanceof UpdateOptionsFragment);
        assertEquals(activity.getString(R.string.title_wrong), text(wrong.getWindow().getDecorView(), R.id.title));

        // Restores the server URL and adds a package before Try again, so the new check finds an
        // update.
        Preferences.putString(host.app, "PREF_OTA_SERVER", host.server.updateUrl());
        rom(null);
        wrong.findViewById(R.id.btConfirm).performClick();
        waitScreen(activity, UpdateAvailableFragment.class);
    }

    @Test
    public void checksumMismatchShowsRetryDialogAndTryAgainRestarts() throws Exception {
        File zip = rom(null);
        // Keeps the original bytes so they can be put back for the retry.
        byte[] good = Files.readAllBytes(zip.toPath());
        UpdateActivity activity = launch();
        click(waitScreen(activity, UpdateAvailableFragment.class), activity.getString(R.string.update_now));
        // The package is rewritten after the available screen came from the first fetch but before
        // confirming, so the downloaded bytes no longer match the checksum announced then.
        // writeRom gives the new payload a matching FILE_HASH, so the failure comes from the
        // checksum and not from the engine.
        Host.writeRom(zip, "tampered image", null);
        waitDialog(activity, "TAG", UpdateInfoDialog.class).findViewById(R.id.btConfirm).performClick();

        Dialog retry = waitDialog(activity, "TAG", WrongUpdateDialog.class);
        assertEquals(OTAUpdateService2.STATUS_FAILED, service.getStatus());
        // With the original bytes back, the retry's download matches again and runs on to the done
        // screen.
        Files.write(zip.toPath(), good);
        retry.findViewById(R.id.btConfirm).performClick();
        waitScreen(activity, UpdateDoneFragment.class);
    }

    @Test
    public void localUpdateRescansThenInstallsFoundPackage() throws Exception {
        // The folder is empty and allowLocal is on by default, so the check finds nothing and the
        // options screen offers local_update.
        UpdateActivity activity = launch();
        View options = waitScreen(activity, UpdateOptionsFragment.class);
        click(options, activity.getString(R.string.local_update));
        Dialog none = waitDialog(activity, "TAG2", LocalUpdateDialog.class);
        assertEquals(activity.getString(R.string.no_local_update), text(none.getWindow().getDecorView(), R.id.subTitle1));

        // The test expects the rescan to find a package named update.zip in the external storage
        // directory.
        File zip = Host.writeRom(new File(Environment.getExternalStorageDirectory(), "update.zip"), "local image", null);
        none.findViewById(R.id.btConfirm).performClick();
        // The same tag is reused, so the test waits for a dialog other than the first one before
        // fetching it.
        Host.waitFor("a new dialog", () -> !none.isShowing() && activity.getSupportFragmentManager().findFragmentByTag("TAG2") != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG2")).getDialog() != none);
        Dialog found = waitDialog(activity, "TAG2", LocalUpdateDialog.class);
        // The found dialog shows the package's absolute path.
        assertEquals(zip.getAbsolutePath(), text(found.getWindow().getDecorView(), R.id.label_info));
        found.findViewById(R.id.btConfirm).performClick();
        Host.waitFor("the local package applied", () -> Update.getInstance().getUpdater().getState() == Updater.STATE_REBOOT_REQUIRED);
        assertEquals(OTAUpdateService2.STATUS_DONE, service.getStatus());
    }

    @Test
    public void comingBackAfterUpdateShowsDoneThenRebootAndReset() throws Exception {
        rom(null);
        ActivityController<UpdateActivity> first = launch(new Intent(host.app, UpdateActivity.class));
        click(waitScreen(first.get(), UpdateAvailableFragment.class), first.get().getString(R.string.update_now));
        waitDialog(first.get(), "TAG", UpdateInfoDialog.class).findViewById(R.id.btConfirm).performClick();
        // The first activity is destroyed in the middle of the update; the update goes on without
        // it until the updating flag clears.
        first.pause().stop().destroy();
        Host.waitFor("the update to finish", () -> !Preferences.isUpdating());

        UpdateActivity activity = launch();
        // A new visit after a finished update opens on the done screen.
        View done = waitScreen(activity, UpdateDoneFragment.class);
        click(done, activity.getString(R.string.reboot));
        PowerManager power = (PowerManager) host.app.getSystemService(Context.POWER_SERVICE);
        // Robolectric's PowerManager shadow counts reboot calls, so the reboot option must have
        // called it exactly once.
        assertEquals(1, shadowOf(power).getTimesRebooted());
        click(done, activity.getString(R.string.reset));
        // Right after reset the title is unchanged. Only a delayed task, run by moving the
        // looper's clock forward 3 s, switches the screen to the reset result.
        assertEquals(activity.getString(R.string.update_done), text(done, R.id.status_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(activity.getString(R.string.update_undone), text(done, R.id.status_title));
        assertEquals(activity.getString(R.string.update_reset_2), text(done, R.id.subtitle));
    }

    private Intent validatedRom(boolean validated) throws Exception {
        // The flag is set before fetching so that the JSON the server returns carries it.
        host.server.validated = validated;
        Bundle rom = new Bundle();
        // Fetches the update JSON directly and passes it with command 2. These are the same extras
        // that WorksTest sees the periodic check put on its UpdateActivity intent.
        rom.putString("JSON_RESPONSE", OTAUpdateService2.fetchUpdate(host.app));
        return new Intent(host.app, UpdateActivity.class).putExtra("EXTRA_VALIDATED_ROM", rom)
                .putExtra("com.android.update.extra.COMMAND", 2);
    }

    @Test
    public void validatedRomInstallsAtOnceOtherwiseShowsUpdate() throws Exception {
        rom(null);
        // A first, plain visit, whose own bindings come before those of the visits below.
        ActivityController<UpdateActivity> configs = launch(new Intent(host.app, UpdateActivity.class));
        waitScreen(configs.get(), UpdateAvailableFragment.class);
        configs.pause().stop().destroy();
        // With validated false, the activity shows the available screen and starts nothing.
        ActivityController<UpdateActivity> notValidated = launch(validatedRom(false));
        waitScreen(notValidated.get(), UpdateAvailableFragment.class);
        assertEquals(OTAUpdateService2.STATUS_IDLE, service.getStatus());
        // it unbinds the update service it bound, and not the device control of the earlier visit
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(host.app).getBoundServiceConnections());
        List<ServiceConnection> unbound = new ArrayList<>(shadowOf(host.app).getUnboundServiceConnections());
        notValidated.pause().stop().destroy();
        List<ServiceConnection> now = new ArrayList<>(shadowOf(host.app).getUnboundServiceConnections());
        // Keeps only the connections that this destroy unbound.
        now.removeAll(unbound);
        assertEquals(1, now.size());
        assertTrue(bound.containsAll(now));

        // With validated true, the activity installs at once and reaches the done screen without
        // any click.
        waitScreen(launch(validatedRom(true)).get(), UpdateDoneFragment.class);
        assertEquals(OTAUpdateService2.STATUS_DONE, service.getStatus());
    }

    @Test
    public void applyRejectedByEngineReachesDoneScreenAsError() throws Exception {
        // Writes a fixed FILE_HASH instead of the payload's computed one. The server's checksum of
        // the zip still matches, so it is the engine's hash check that rejects the package, and
        // the activity still ends on the done screen.
        Host.writeRom(new File(folder, "rom.zip"), "system image", "bm90IHRoZSBoYXNo");
        waitScreen(launch(validatedRom(true)).get(), UpdateDoneFragment.class);
        assertEquals(OTAUpdateService2.STATUS_FAILED, service.getStatus());
        assertEquals(Updater.STATE_ERROR, Update.getInstance().getUpdater().getState());
    }
}
