package com.velnenor.getmore.client.util;

import android.util.Log;

/**
 * Simple logging facility. Verbose, debug and warning logging are disabled.
 *
 */
public class Logger {

    private static final String TAG = "GetMore";

    /**
     * ERROR is a compile-time constant, so setting it to false removes error logging entirely.
     */
    private static final boolean ERROR = true;

    /**
     * Verbose, debug and warning calls do nothing, but callers still build the message string.
     */
    public static void logVerbose(String message) {
    }

    public static void logDebug(String message) {
    }

    public static void logWarning(String message) {
    }

    public static void logError(String message) {
        if (ERROR) {
            Log.e(TAG, message);
        }
    }
}
