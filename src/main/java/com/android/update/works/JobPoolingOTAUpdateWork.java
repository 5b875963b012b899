/*
 * Periodic background check run by WorkManager. schedule stores three flags as input data and
 * replaces any earlier check, and doWork asks the OTA server through
 * OTAUpdateService2.fetchUpdate. A network failure asks for a retry, and no update ends the run
 * quietly. A found update opens UpdateActivity in a new task with the JSON, a command value
 * derived from the flags, and the local-package flag.
 */
package com.android.update.works;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.update.Update;
import com.android.update.newui.UpdateActivity;
import com.android.update.services.OTAUpdateService2;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Periodic OTA check: when the server has an update, opens UpdateActivity with it.
 */
public class JobPoolingOTAUpdateWork extends Worker {
    private static final String TAG = "JobPoolingOTAUpdateWork";

    public JobPoolingOTAUpdateWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Replaces the periodic check. interval is in minutes (WorkManager runs it 15 minutes apart
     * at least); a found update installs at once only when the device is in its time window and
     * installNow is set.
     */
    public static void schedule(int interval, boolean inTimeWindow, boolean installNow, boolean allowLocal) {
        // The flags travel as input data and are read back in doWork under the same keys.
        Data data = new Data.Builder()
                .putBoolean("IN_TIME_WINDOW", inTimeWindow)
                .putBoolean("INSTALL_NOW", installNow)
                .putBoolean("EXTRA_IS_LOCAL_ALLOWED", allowLocal)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(JobPoolingOTAUpdateWork.class, interval, TimeUnit.MINUTES)
                .setInputData(data)
                .build();
        // REPLACE cancels the existing periodic check under this name, so a new interval or new
        // flags take effect.
        WorkManager.getInstance(Update.getContext()).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.REPLACE, request);
    }

    /** Cancels the periodic check that schedule() set up. */
    public static void cancel() {
        WorkManager.getInstance(Update.getContext()).cancelUniqueWork(TAG);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        String json;
        try {
            json = OTAUpdateService2.fetchUpdate(getApplicationContext());
        } catch (IOException e) {
            Log.e(TAG, "Update check failed", e);
            // retry lets WorkManager rerun this attempt with backoff instead of waiting a whole
            // period.
            return ListenableWorker.Result.retry();
        }
        if (json == null) {
            Log.i(TAG, "No update");
            return ListenableWorker.Result.success();
        }
        Log.i(TAG, "Update found, opening UpdateActivity");
        Bundle rom = new Bundle();
        rom.putString("JSON_RESPONSE", json);
        // Both flags must be set: INSTALL_NOW true with IN_TIME_WINDOW false gives false, and so
        // command 0.
        boolean installNow = getInputData().getBoolean("IN_TIME_WINDOW", false) && getInputData().getBoolean("INSTALL_NOW", false);
        Intent intent = new Intent(getApplicationContext(), UpdateActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("EXTRA_VALIDATED_ROM", rom)
                .putExtra("com.android.update.extra.COMMAND", installNow ? 2 : 0)
                .putExtra("EXTRA_IS_LOCAL_ALLOWED", getInputData().getBoolean("EXTRA_IS_LOCAL_ALLOWED", false));
        getApplicationContext().startActivity(intent);
        return ListenableWorker.Result.success();
    }
}
