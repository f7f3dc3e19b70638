/*
 * Builds "user_interaction" data-platform events from a category, action, optional data and name,
 * and an hours-shown count. It then queues them through AnalyticsCore.saveEvent. Nothing happens
 * while analytics are disabled.
 */
package com.velnenor.getmore.client.analytics;

import com.velnenor.getmore.client.util.Logger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInteractionAnalytics {

    /**
     * @param category     Category of interaction
     * @param action       Action of interaction
     * @param data         Data in interaction
     * @param name         Name of interaction
     * @param hoursShown   Hours shown, or -1 when not applicable
     */
    public static void logUserInteraction(InteractionCategory category, String action, String data,
                                          String name, long hoursShown) {
        if (AnalyticsCore.analyticsEnabled) {
            try {
                // category and action must be non-null and non-empty; a null data or name is
                // omitted from the JSON by put.
                AnalyticsCore.requireFields("user_interaction", category, action);

                long timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                // Category and action are lower-cased with Locale.ENGLISH, so OPTOUT becomes
                // "optout" and "openIntroduction" becomes "openintroduction". hours_shown is
                // always written, with -1 meaning not applicable.
                json.put("event_type", "user_interaction")
                        .put("timestamp_event", AnalyticsCore.formatTimestamp(timestamp))
                        .put("category", category.toString().toLowerCase(Locale.ENGLISH))
                        .put("action", action.toLowerCase(Locale.ENGLISH))
                        .put("data", data)
                        .put("name", name)
                        .put("hours_shown", hoursShown);

                AnalyticsCore.saveEvent(timestamp, json);
            } catch (JSONException | IllegalArgumentException e) {
                Logger.logVerbose("Error while saving event: " + e);
            }
        }
    }
}
