package com.velnenor.getmore.client.analytics;

import com.velnenor.getmore.client.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class EngineAnalytics {

    /**
     * @param scriptName     Name of script
     * @param scriptType     Type of script
     * @param scriptTrigger  Corresponding trigger to script
     * @param resultBool     True if result was success
     * @param resultReason   Reason for result
     * @param resultTrigger  Combined/sub trigger to the main trigger
     */
    public static void logEngineResult(String scriptName, String scriptType, String scriptTrigger,
                                       boolean resultBool, String resultReason, String resultTrigger) {
        if (AnalyticsCore.analyticsEnabled) {
            try {
                // resultReason and resultTrigger are optional. From ConditionEvents, scriptTrigger
                // is at least "[]", which passes this check.
                AnalyticsCore.requireFields("engine", scriptName, scriptType, scriptTrigger);

                long timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                // resultBool is stored as a JSON boolean; null reason or trigger keys are left
                // out.
                json.put("event_type", "engine")
                        .put("timestamp_event", AnalyticsCore.formatTimestamp(timestamp))
                        .put("script_name", scriptName)
                        .put("script_type", scriptType)
                        .put("script_trigger", scriptTrigger)
                        .put("result_bool", resultBool)
                        .put("result_reason", resultReason)
                        .put("result_trigger", resultTrigger);

                AnalyticsCore.saveEvent(timestamp, json);
            } catch (JSONException | IllegalArgumentException e) {
                Logger.logVerbose("Error while saving event: " + e);
            }
        }
    }
}
