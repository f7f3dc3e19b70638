package com.velnenor.getmore.client.analytics;

import com.velnenor.getmore.client.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes notification_show events to the data platform, separate from the generic user_interaction
 * events.
 */
public final class NotificationAnalytics {

    /**
     * @param name         Name of notification
     * @param showCount    Count of times the notification shown
     * @param lastShown    When the notification was last shown
     * @param daysRunning  Days that the client has been running
     * @param nrDiscovered Number of discovered tips
     */
    public static void logNotificationShow(String name, int showCount, long lastShown,
                                           long daysRunning, long nrDiscovered) {
        if (AnalyticsCore.analyticsEnabled) {
            try {
                // Only name is required; the counts are always stored as numbers, even when zero.
                AnalyticsCore.requireFields("notification_show", name);

                long timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("event_type", "notification_show")
                        .put("timestamp_event", AnalyticsCore.formatTimestamp(timestamp))
                        .put("name", name)
                        .put("show_count", showCount)
                        .put("last_shown", lastShown)
                        .put("days_running", daysRunning)
                        .put("nr_discovered", nrDiscovered);

                AnalyticsCore.saveEvent(timestamp, json);
            } catch (JSONException | IllegalArgumentException e) {
                Logger.logVerbose("Error while saving event: " + e);
            }
        }
    }
}
