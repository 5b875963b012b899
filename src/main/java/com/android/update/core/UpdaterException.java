/*
 * Checked exception base for the Updater's errors. prepare() throws the Failure subtype, with a
 * message naming the package and why it can't be applied.
 */
package com.android.update.core;

/**
 * Errors of the Updater.
 */
public class UpdaterException extends Exception {
    public UpdaterException(String message) {
        super(message);
    }

    /** The package can't be applied: missing, or not an A/B package. */
    public static class Failure extends UpdaterException {
        public Failure(String message) {
            super(message);
        }
    }
}
