/*
 * Debug logging is on for any analytics log level at or below Log.DEBUG, so VERBOSE counts as
 * well.
 */
package com.velnenor.gtm;

import android.util.Log;

/**
 * Debug logging of the Tag Manager helper follows the analytics log level.
 */
final class DebugFlags {
    static boolean isEnabled() {
        return AnalyticsSettings.logLevel <= Log.DEBUG;
    }
}
