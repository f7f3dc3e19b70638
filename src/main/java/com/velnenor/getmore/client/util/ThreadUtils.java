package com.velnenor.getmore.client.util;

import android.os.Looper;

import com.velnenor.getmore.client.analytics.BugEvents;

/**
 * Utilities for checking that code is running in the correct thread.
 *
 */
public class ThreadUtils {

    /**
     * Asserts that the calling thread is the main thread. If not, an error will be logged.
     */
    public static void assertOnMainThread() {
        // This only logs; execution continues on the current thread.
        if (!isOnMainThread()) {
            BugEvents.logCriticalBug("Not on main thread!");
        }
    }

    /**
     * Logs a message.
     *
     * @param message Message to log.
     */
    public static void logMessage(String message) {
        BugEvents.logCriticalBug(message);
    }

    /**
     * Logs an error with message and exception message.
     *
     * @param message Message to log.
     * @param exception Exception to log.
     */
    public static void logError(String message, RuntimeException exception) {
        String errorMessage = exception.getMessage();
        // The message and the text are joined with no separator. A null exception message is
        // logged as "null".
        logMessage(message + "error message " + errorMessage);
    }

    /**
     * Asserts that the calling thread is not the main thread.
     * If it is, an error will be logged.
     */
    public static void assertOnBackgroundThread() {
        if (isOnMainThread()) {
            BugEvents.logCriticalBug("Not on background thread!");
        }
    }

    private static boolean isOnMainThread() {
        // myLooper is null on a thread without a looper, and such a thread counts as not the main
        // thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

}
