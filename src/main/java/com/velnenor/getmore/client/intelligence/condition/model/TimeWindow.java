/*
 * Holds two final longs; the window ends at start + length, and nothing here checks that the
 * length is positive.
 */
package com.velnenor.getmore.client.intelligence.condition.model;

/**
 * An alarm window: its start in epoch milliseconds and its length in milliseconds.
 */
public class TimeWindow {
    public final long start;
    public final long length;

    public TimeWindow(long start, long length) {
        this.start = start;
        this.length = length;
    }
}
