/*
 * Static wrappers read and write strings and booleans in one private SharedPreferences file. A
 * volatile process-wide flag marks an update in progress.
 */
package com.android.update.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in one SharedPreferences file.
 */
public class Preferences {
    /**
     * Volatile so that a write from one thread, such as the service's worker thread, is seen by
     * binder threads. Atomic check-then-set comes from OTAUpdateService2.begin's lock, not from
     * this field.
     */
    private static volatile boolean updating;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("weupdate", Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() writes in the background, so a value put here is readable at once in this
        // process but may not yet be on disk.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    /** True while OTAUpdateService2 runs an update; kept for the process only. */
    public static boolean isUpdating() {
        return updating;
    }

    public static void setUpdating(boolean isUpdating) {
        updating = isUpdating;
    }
}
