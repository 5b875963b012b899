/*
 * Application class that creates the single Updater at start-up and publishes itself through a
 * static instance, so code without a Context can reach it. It also enqueues the one-off
 * RebootCheckWork and supplies WorkManager's configuration.
 */
package com.android.update;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.update.core.Updater;
import com.android.update.works.RebootCheckWork;

/**
 * The app: holds its one Updater, and asks the device-control service for a reboot check at start.
 */
public class Update extends Application implements Configuration.Provider {
    private static Update instance;
    private Updater updater;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything calls getInstance or getContext. Both read this field, and
        // getContext dereferences it.
        instance = this;
        updater = new Updater(this);
        // KEEP leaves an already queued or running RebootCheckWork in place, so repeated process
        // starts don't stack checks.
        WorkManager.getInstance(this).enqueueUniqueWork("RebootCheckWork", ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.from(RebootCheckWork.class));
    }

    public static Update getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public Updater getUpdater() {
        return updater;
    }

    /** WorkManager starts on demand from here: no manifest merger adds its initializer. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
