/*
 * Manual test screen for the core Updater. onCreate registers four log-only listeners on the
 * shared instance from Update.getInstance(), and the button runs prepare and then start. The
 * progress listener also cancels the updater on each report it receives.
 */
package com.android.update.newui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.update.Update;
import com.android.update.core.Updater;
import com.android.update.core.UpdaterException;
import com.cloud.weupdate.R;

public class TestActivity extends AppCompatActivity {

    Updater updater;


    private void updateProgress(double progress) {
        Log.e("TestActivity","onProgressUpdate = "+progress);
        // Cancels on every progress report, so a run started from this screen stops at its first
        // progress callback.
        updater.cancel();
    }


    private void onPayloadApplied(int payloadState) {
        Log.e("TestActivity","onEnginePayloadApplicationComplete = "+payloadState);
    }

    private void onStatusChange(int status) {
        Log.e("TestActivity","onEngineStatusUpdate = "+status);
    }

    private void onStateChange(int state) {
        Log.e("TestActivity","onUpdaterStateChange = "+state);
        // Only the reboot-required state gets an extra log line; nothing here actually reboots.
        if (state == Updater.STATE_REBOOT_REQUIRED) {
            Log.i("TestActivity", "Rebooting device...");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Listeners are registered in onCreate, before any click, so the first run already reports
        // through them.
        updater = Update.getInstance().getUpdater();
        updater.setOnStateChangeListener(this::onStateChange);
        updater.setOnStatusChangeListener(this::onStatusChange);
        updater.setOnPayloadAppliedListener(this::onPayloadApplied);
        updater.setOnProgressListener(this::updateProgress);
        findViewById(R.id.bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // start runs only if prepare did not throw; a Failure from either call is
                    // printed and the click ends there.
                    updater.prepare();
                    updater.start();
                } catch (UpdaterException.Failure failure) {
                    failure.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
