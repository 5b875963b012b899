/*
 * The start: runs the app under Robolectric as Android would, with the stand-ins bound by Host,
 * and prints the app's log. Not a test (surefire doesn't pick its name); the README's command runs
 * it with -Dtest=Start and -Dstart=update (UpdateActivity from the launcher, the default),
 * -Dstart=test (TestActivity's button) or -Dstart=connection (ConnectionService). The OTA server
 * serves -Drom.folder, or a folder with a generated ROM.
 */
package com.android.update.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.update.Update;
import com.android.update.newui.TestActivity;
import com.android.update.newui.UpdateActivity;
import com.android.update.newui.UpdateDoneFragment;
import com.android.update.services.ConnectionService;
import com.cloud.weupdate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        File folder;
        if (System.getProperty("rom.folder") != null) {
            folder = new File(System.getProperty("rom.folder"));
        } else {
            folder = Files.createTempDirectory("ota").toFile();
            Host.writeRom(new File(folder, "rom.zip"), "system image", null);
            Files.writeString(new File(folder, "release_notes.txt").toPath(), "Security fixes.");
        }
        try (Host host = new Host(folder)) {
            switch (System.getProperty("start", "update")) {
                case "test":
                    testActivity(folder);
                    break;
                case "connection":
                    connectionService(host);
                    break;
                default:
                    updateActivity(host);
            }
        }
    }

    private void updateActivity(Host host) {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, launch).setup().get();
        Host.waitFor("a screen", () -> !title(activity).isEmpty()
                && !subtitle(activity).equals(activity.getString(R.string.loading_info)));
        say("screen: " + title(activity) + " / " + subtitle(activity));
        ListView options = screen(activity).getView().findViewById(R.id.lv_options);
        for (int i = 0; i < options.getCount(); i++)
            say("option: " + options.getItemAtPosition(i));
        if (!options.getItemAtPosition(0).equals(activity.getString(R.string.update_now)))
            return;
        shadowOf(options).performItemClick(0);
        Host.waitFor("the release notes", () -> activity.getSupportFragmentManager().findFragmentByTag("TAG") != null);
        DialogFragment notes = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG");
        say("dialog: " + ((TextView) notes.getDialog().findViewById(R.id.label_info)).getText());
        notes.getDialog().findViewById(R.id.btConfirm).performClick();
        Host.waitFor("the done screen", () -> screen(activity) instanceof UpdateDoneFragment);
        say("screen: " + title(activity) + " / " + subtitle(activity));
    }

    private void testActivity(File folder) throws Exception {
        // As if OTAUpdateService2 had downloaded the ROM: TestActivity applies that package.
        Files.copy(new File(folder, "rom.zip").toPath(), Update.getInstance().getUpdater().getUpdatePackage().toPath());
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        activity.findViewById(R.id.bt).performClick();
        Host.waitFor("the apply to end", () -> Update.getInstance().getUpdater().getState() != 2);
        say("updater state: " + Update.getInstance().getUpdater().getState());
    }

    private void connectionService(Host host) throws Exception {
        Intent intent = new Intent("com.weupdate.ACTION_GET_CONFIGS").setClass(host.app, ConnectionService.class);
        ServiceController<ConnectionService> service = Robolectric.buildService(ConnectionService.class, intent).create().startCommand(0, 1);
        say("waiting for the configs (ConnectionService pauses 20 s before it schedules)");
        Host.waitFor("ConnectionService to stop", () -> shadowOf(service.get()).isStoppedBySelf());
        for (WorkInfo work : WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("JobPoolingOTAUpdateWork").get())
            say("scheduled: " + work);
        // The periodic check runs at once; on an update it opens UpdateActivity.
        Host.waitFor("JobPoolingOTAUpdateWork to open UpdateActivity", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        say("opened: " + opened + " " + opened.getExtras());
    }

    private static Fragment screen(UpdateActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
    }

    private static String title(UpdateActivity activity) {
        Fragment screen = screen(activity);
        return screen == null || screen.getView() == null ? "" : ((TextView) screen.getView().findViewById(R.id.status_title)).getText().toString();
    }

    private static String subtitle(UpdateActivity activity) {
        return ((TextView) screen(activity).getView().findViewById(R.id.subtitle)).getText().toString();
    }

    private static void say(String line) {
        System.out.println("START: " + line);
    }
}
