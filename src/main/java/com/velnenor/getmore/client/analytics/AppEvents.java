package com.velnenor.getmore.client.analytics;

import com.google.android.gms.tagmanager.DataLayer;
import com.velnenor.getmore.analytics.TagManagerTracker;

/**
 * Analytic events for application control and maintenance.
 */
public class AppEvents {

    /**
     * Log the first start of the app.
     */
    public static void logFirstStart() {
        // Each event goes to Tag Manager and to the debug log; the debug copy is dropped unless
        // AnalyticsCore.init enabled analytics.
        TagManagerTracker.pushEvent("app", "firstStart", "");
        DebugAnalytics.logDebugEvent("app", null,"firstStart", null);
    }

    /**
     * Log a database upgrade.
     */
    public static void logDatabaseUpgrade(int oldVersion, int newVersion) {
        // Versions are joined as old->new, e.g. 3 and 5 give "3->5", the same label in both sinks.
        TagManagerTracker.pushEvent("app", "databaseUpgrade", oldVersion + "->" + newVersion);
        DebugAnalytics.logDebugEvent("app", "database", "upgrade", oldVersion + "->" + newVersion);
    }

    /**
     * Log an unknown privileged APK.
     */
    public static void logUnknownPrivApk(String apk) {
        // The APK name reaches Tag Manager only; the debug event carries no message.
        TagManagerTracker.pushEvent("app", "unknownPrivApk", apk);
        DebugAnalytics.logDebugEvent("app", null,"unknownPrivApk", null);
    }

    /**
     * Log the debug mode of the app.
     */
    public static void logDebugMode(boolean enabled) {
        String message = enabled ? "1" : "0";
        // Sent as data layer state rather than an event; the debug copy encodes the flag as "1" or
        // "0".
        TagManagerTracker.pushData(DataLayer.mapOf("getmore-debugMode", enabled));
        DebugAnalytics.logDebugEvent("app", "debugMode","enabled", message);
    }

    /**
     * Log that the app has become enabled.
     */
    public static void logEnable() {
        TagManagerTracker.pushEvent("app", "enable", "");
        DebugAnalytics.logDebugEvent("app", null,"enable", null);
    }

    /**
     * Log a database downgrade.
     */
    public static void logDatabaseDowngrade(int oldVersion, int newVersion) {
        TagManagerTracker.pushEvent("app", "databaseDowngrade", oldVersion + "->" + newVersion);
        DebugAnalytics.logDebugEvent("app", "database","downgrade", oldVersion + "->" + newVersion);
    }

    /**
     * Log that the app has become disabled.
     */
    public static void logDisable() {
        TagManagerTracker.pushEvent("app", "disable", "");
        DebugAnalytics.logDebugEvent("app", null,"disable", null);
    }

}
