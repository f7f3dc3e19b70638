package com.velnenor.getmore.client.util;

import android.content.res.Resources;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.service.GetMoreJobScheduler;

import java.util.concurrent.TimeUnit;

/**
 * Trigger score helper to compute conditionScore. Time since helpers
 * for timestamps.
 *
 */
public class TriggerScore {

    /**
     * Computes conditional trigger score from daily timer and periodic counter.
     *
     * @param db The database to operate on.
     * @param autoTriggerTimerIntervalHours The interval between condition timer checks, in hours.
     * @return Computed conditional trigger score.
     */
    public static int computeTriggerScore(final AppSettings db,
            final int autoTriggerTimerIntervalHours) {
        final long hoursPerDay = TimeUnit.DAYS.toHours(1);
        // An interval of 0 is treated as 1 hour to avoid dividing by zero. For example, a 6-hour
        // interval gives 4 checks per day.
        final float checksPerDay = (float)hoursPerDay / (autoTriggerTimerIntervalHours == 0 ? 1 : autoTriggerTimerIntervalHours);
        // The count is scaled to a per-day rate, e.g. 8 triggers at 4 checks per day scores 2.
        final float dailyTimerScore = db.getConditionTriggerCount()
                / checksPerDay;

        // The periodic counter is scaled the same way by the job interval, e.g. a 12-hour interval
        // gives 2 checks per day.
        final float reconditionChecksPerDay = (float) TimeUnit.DAYS.toMillis(1)
                / GetMoreJobScheduler.dailyIntervalMillis;
        final float periodicConditionCheckScore = db.getPeriodicCounter()
                / reconditionChecksPerDay;
        // The two parts are added and rounded to the nearest integer, e.g. 2.0 + 1.5 gives 4.
        return Math.round(dailyTimerScore + periodicConditionCheckScore);
    }

    /**
     * Computes conditional trigger score from daily timer and periodic counter.
     *
     * @param db The database to operate on.
     * @param resources Resources to fetch the timer interval from.
     * @return Computed conditional trigger score.
     */
    public static int computeTriggerScoreFromResources(final AppSettings db,
            final Resources resources) {
        int autoTriggerTimerIntervalHours = resources
                .getInteger(R.integer.condition_trigger_timer_interval_hours);
        return computeTriggerScore(db, autoTriggerTimerIntervalHours);
    }

    /**
     * Whole days are truncated toward zero, and a timestamp in the future gives 0 or a negative
     * number.
     */
    public static long daysSince(final long timestamp) {
        long currentTimeMillis = System.currentTimeMillis();
        long timeSinceTimestamp = currentTimeMillis - timestamp;
        return TimeUnit.MILLISECONDS.toDays(timeSinceTimestamp);
    }

    /**
     * Returns the time that lies interval units before now, e.g. (HOURS, 2) gives now minus
     * 7,200,000 ms.
     */
    public static long millisSince(final TimeUnit unit, final long interval) {
        return System.currentTimeMillis()
                - TimeUnit.MILLISECONDS.convert(interval, unit);
    }

    public static long hoursSince(final long timestamp) {
        long timeSinceAllowed = System.currentTimeMillis() - timestamp;
        return TimeUnit.MILLISECONDS.toHours(timeSinceAllowed);
    }

}
