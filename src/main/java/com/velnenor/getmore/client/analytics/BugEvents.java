/*
 * Reports bug messages both to Tag Manager and to the debug data-platform stream under category
 * "bug". The critical variant also writes an error log line first.
 */
package com.velnenor.getmore.client.analytics;

import com.velnenor.getmore.analytics.TagManagerTracker;
import com.velnenor.getmore.client.util.Logger;

/**
 * Analytic events for application bugs.
 */
public class BugEvents {

    /**
     * Critical bug.
     * @param text Message
     */
    public static void logCriticalBug(String text) {
        Logger.logError("Bug.critical: " + text);
        TagManagerTracker.pushEvent("bug", "critical", text);
        // Severity goes in the type slot and the text in message; action is null and is therefore
        // left out of the JSON.
        DebugAnalytics.logDebugEvent("bug", "critical", null, text);
    }

    /**
     * Non-appearing or misbehaving content.
     */
    public static void logBugContent(String text) {
        TagManagerTracker.pushEvent("bug", "content", text);
        DebugAnalytics.logDebugEvent("bug", "content", null, text);
    }

}
