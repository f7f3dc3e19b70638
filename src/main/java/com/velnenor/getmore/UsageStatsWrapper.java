/*
 * Holds a UsageStats and reads its mLaunchCount int field by reflection on every getLaunchCount
 * call.
 */
package com.velnenor.getmore;

import android.app.usage.UsageStats;

import java.lang.reflect.Field;

/**
 * Wrapping the UsageStats for internal API usage
 */
public class UsageStatsWrapper {
    private final UsageStats usageStats;

    public UsageStatsWrapper(UsageStats usageStats) {
        this.usageStats = usageStats;
    }

    /** @noinspection JavaDoc*/
    public int getLaunchCount() {
        try {
            // getClass() gives the runtime class, and getDeclaredField finds only fields declared
            // there, not in superclasses.
            Field field = usageStats.getClass().getDeclaredField("mLaunchCount");
            return field.getInt(usageStats);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to get mLaunchCount", e);
        }
    }
}
