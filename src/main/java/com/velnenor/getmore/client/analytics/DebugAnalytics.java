/*
 * Records "debug" data-platform events from a category plus an optional type, action and message.
 * It is skipped entirely when AnalyticsCore.analyticsEnabled is false.
 */
package com.velnenor.getmore.client.analytics;

import com.velnenor.getmore.client.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class DebugAnalytics {

    public static void logDebugEvent(String category, String type, String action, String message) {
        if (AnalyticsCore.analyticsEnabled) {
            try {
                // Only category is checked; a null type, action or message is passed to put, which
                // drops that key.
                AnalyticsCore.requireFields("debug", category);

                long timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("event_type", "debug")
                        .put("timestamp_event", AnalyticsCore.formatTimestamp(timestamp))
                        .put("category", category)
                        .put("type", type)
                        .put("action", action)
                        .put("message", message);

                AnalyticsCore.saveEvent(timestamp, json);
            } catch (JSONException | IllegalArgumentException e) {
                Logger.logVerbose("Error while saving event: " + e);
            }
        }
    }

}
