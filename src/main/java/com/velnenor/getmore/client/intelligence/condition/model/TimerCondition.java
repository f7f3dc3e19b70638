/*
 * Models the timer trigger. It keeps the raw JSON as its params for equality and also decodes
 * start and length, recording whether each key was present. isActiveAt checks one instant against
 * the period. mergeWindows picks, across several timers, a window that opens earlier than the
 * desired one.
 */
package com.velnenor.getmore.client.intelligence.condition.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a message's condition on the timer alarm. Its data {"start": epochMs, "length": ms}, both
 * optional, limits the runs to that period; without data, or without a start, it runs on every
 * alarm.
 */
public class TimerCondition extends NamedCondition {

    /**
     * A period must last at least this long after now to get its own alarm window.
     */
    private static final long minimumWindowMillis = TimeUnit.MINUTES.toMillis(5);

    /**
     * The presence flags are kept apart from the values because a start of 0 is a valid epoch
     * time.
     */
    private final boolean hasStart;
    private final long start;
    private final boolean hasLength;
    private final long length;

    public TimerCondition(JSONObject data) {
        super("timer", data != null ? data.toString() : null);
        hasStart = data != null && data.has("start");
        // optLong gives 0 for a value it cannot read as a number, while has still reports the key
        // as present.
        start = hasStart ? data.optLong("start") : 0;
        hasLength = data != null && data.has("length");
        length = hasLength ? data.optLong("length") : 0;
    }

    /**
     * Text that is not a JSON object gives a timer without data.
     */
    public static TimerCondition fromJson(String json) {
        JSONObject data = null;
        if (json != null) {
            try {
                data = new JSONObject(json);
            } catch (JSONException e) {
                // Ignore, proceed without data
            }
        }
        return new TimerCondition(data);
    }

    public boolean isActiveAt(long time) {
        // Start is inclusive and end exclusive: with start 100 and length 50, times 100 and 149
        // are active and 150 is not. A start with no length never ends.
        return !hasStart || (time >= start && (!hasLength || time < start + length));
    }

    /**
     * The earliest period of the conditions that opens before the desired window and stays open
     * for at least five minutes after now, as a window from max(start, now) that lasts no longer
     * than the desired one. Without such a period the desired window is returned.
     */
    public static TimeWindow mergeWindows(List<TimerCondition> conditions, long now,
            TimeWindow desired) {
        TimeWindow result = desired;
        for (TimerCondition condition : conditions) {
            if (!condition.hasStart) {
                continue;
            }
            // Example: now 1000, desired (10000, 3000), and a timer with start 500 and length
            // 400000. This gives windowStart 1000 and end 400500. Since 1000 < 10000 and 400500 >=
            // 301000, the result becomes (1000, 3000).
            long windowStart = Math.max(condition.start, now);
            long end = condition.hasLength ? condition.start + condition.length : Long.MAX_VALUE;
            // Each candidate is compared with the current result's start, so the earliest
            // qualifying window wins whatever the list order. The length is always capped by the
            // desired length.
            if (windowStart < result.start && end >= now + minimumWindowMillis) {
                result = new TimeWindow(windowStart, Math.min(end - windowStart, desired.length));
            }
        }
        return result;
    }
}
