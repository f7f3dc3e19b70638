package com.velnenor.getmore.client.analytics;

import com.velnenor.getmore.analytics.TagManagerTracker;

/**
 * Timing events used for all areas in app.
 */
public class TimingEvents {

    /**
     * Measure the time that takes to evaluate the conditions.
     *
     * @param timeMillis Time which shall be stored.
     */
    public static void logConditionsEvaluateTime(long timeMillis) {
        // The debug copy stores the time as a decimal string under type conditionsEvaluate, action
        // time.
        TagManagerTracker.pushTiming("timing", timeMillis, "conditionsEvaluate");
        DebugAnalytics.logDebugEvent("timing", "conditionsEvaluate", "time", String.valueOf(timeMillis));
    }

    /**
     * Measure the time it takes to complete the sync task.
     *
     * @param timeMillis Time which shall be stored.
     */
    public static void logSyncCompletedTime(long timeMillis) {
        // Same layout as logConditionsEvaluateTime, with type syncCompleted.
        TagManagerTracker.pushTiming("timing", timeMillis, "syncCompleted");
        DebugAnalytics.logDebugEvent("timing", "syncCompleted", "time", String.valueOf(timeMillis));
    }

}
