/*
 * Lets UpdateActivity start an update check from its options screen.
 */
package com.android.update.newui;

/**
 * The options screen as UpdateActivity drives it.
 */
public interface OptionsView {
    void checkUpdates();
}
