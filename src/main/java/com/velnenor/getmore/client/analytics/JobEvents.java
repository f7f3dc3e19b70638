package com.velnenor.getmore.client.analytics;

import com.velnenor.getmore.analytics.TagManagerTracker;

/**
 * Analytic events for JobService, which are scheduled by the system.
 */
public class JobEvents {

    /**
     * Report that a JobService run was interrupted.
     * @param elapsedMillis Time the job ran before the interruption.
     */
    public static void logJobInterrupted(int id, long elapsedMillis) {
        // The two sinks format the label differently: id 3 and time 60 give "jobId: 3, time: 60"
        // and "jobId:3 time:60".
        TagManagerTracker.pushEvent("job", "jobInterrupted", "jobId: " + id + ", time: " + elapsedMillis);
        DebugAnalytics.logDebugEvent("job", null, "interrupted", "jobId:" + id + " time:" + elapsedMillis);
    }

}
