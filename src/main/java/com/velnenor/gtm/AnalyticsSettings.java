/*
 * Holds two static values shared across the analytics package, set by the app before use.
 */
package com.velnenor.gtm;

import android.content.Context;

/**
 * Process-wide analytics settings.
 */
public final class AnalyticsSettings {
    /**
     * The application context, so no activity is retained; null until initialize runs.
     */
    static Context context;
    /** An android.util.Log priority; messages below it are not logged. */
    static int logLevel = Integer.MAX_VALUE;

    public static void initialize(Context context) {
        AnalyticsSettings.context = context.getApplicationContext();
    }

    /**
     * Until this is called, the default of Integer.MAX_VALUE exceeds every priority, so nothing is
     * logged.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }
}
