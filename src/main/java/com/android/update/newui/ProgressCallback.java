/*
 * Lets UpdateActivity set the progress screen's percentage and message, or switch the screen to
 * preparing or indeterminate.
 */
package com.android.update.newui;

/**
 * The progress screen as UpdateActivity drives it.
 */
public interface ProgressCallback {
    void setProgress(int progress, String message);

    void showPreparing();

    void showIndeterminate(boolean show);

    /** Drops the shown percentage when progress stops. */
    void cancel();
}
