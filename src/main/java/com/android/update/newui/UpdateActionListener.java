/*
 * Calls from the update screens to their activity: confirming an update, starting checks, choosing
 * a local package and dropping service callbacks.
 */
package com.android.update.newui;

/**
 * What the screens ask of UpdateActivity.
 */
public interface UpdateActionListener {
    /** Starts the update: the found ROM, or the local package when localUpdate is set. */
    void onConfirm(boolean localUpdate);

    void unregisterCallbacks();

    void checkUpdates();

    void onLocalUpdate();

    /** Runs a new update check through the options screen. */
    void dismissOptions();
}
