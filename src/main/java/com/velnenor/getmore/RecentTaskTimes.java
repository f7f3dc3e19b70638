/*
 * Copies the firstActiveTime and lastActiveTime long fields out of a RecentTaskInfo by reflection
 * at construction, exposing them as plain final fields.
 */
package com.velnenor.getmore;

import android.app.ActivityManager;

import java.lang.reflect.Field;

public class RecentTaskTimes {
    public final long firstActiveTime;
    public final long lastActiveTime;

    public RecentTaskTimes(ActivityManager.RecentTaskInfo taskInfo) {
        try {
            Field field = ActivityManager.RecentTaskInfo.class.getDeclaredField("firstActiveTime");
            firstActiveTime = field.getLong(taskInfo);

            field = ActivityManager.RecentTaskInfo.class.getDeclaredField("lastActiveTime");
            lastActiveTime = field.getLong(taskInfo);
        } catch (Exception e) {
            // Any lookup or access failure aborts construction with IllegalStateException.
            throw new IllegalStateException("Unable to fetch fields from taskInfo", e);
        }
    }
}
