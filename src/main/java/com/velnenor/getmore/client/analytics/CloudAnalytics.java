/*
 * Builds a "cloud" data-platform event from a category, type, message and value and queues it
 * through AnalyticsCore.saveEvent. It does nothing while analytics are disabled.
 */
package com.velnenor.getmore.client.analytics;

import com.velnenor.getmore.client.util.Logger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudAnalytics {

    /**
     * @param category Category of message
     * @param type     Type of message
     * @param message     Content of message
     * @param value    Value corresponding to message
     */
    public static void logCloudEvent(CloudCategory category, String type, String message, String value) {
        if (AnalyticsCore.analyticsEnabled) {
            try {
                // Only category and type must be non-null and non-empty; message and value may be
                // null, and org.json's put then omits those keys.
                AnalyticsCore.requireFields("cloud", category, type);

                long timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("event_type", "cloud")
                        .put("timestamp_event", AnalyticsCore.formatTimestamp(timestamp))
                        .put("category", category.toString().toLowerCase(Locale.ENGLISH))
                        .put("type", type)
                        .put("message", message)
                        .put("value", value);

                AnalyticsCore.saveEvent(timestamp, json);
            } catch (JSONException | IllegalArgumentException e) {
                Logger.logVerbose("Error while saving event: " + e);
            }
        }
    }
}
