/*
 * Holds one snapshot of debug-menu values. All fields are final and set once in the constructor,
 * so a snapshot built by a background load can be read on the UI thread without locking.
 */
package com.velnenor.getmore.client.ui.debug;

/**
 * The values the debug menu shows, read in the background by LoadDebugDataTask.
 */
class DebugData {
    final long daysSince;
    final long lastSyncTimestamp;
    final int syncIntervalHours;
    final long lastConditionTimestamp;
    final long nextConditionTimestamp;
    final boolean skipDays;
    final boolean skipTimeOfDay;
    final boolean forceUserBuildType;
    final boolean ignoreMissingStrings;

    /**
     * Arguments follow the field order. Swapping two of the long or boolean parameters still
     * compiles, so check the call site whenever this list changes.
     */
    DebugData(long daysSince, long lastSyncTimestamp, int syncIntervalHours,
            long lastConditionTimestamp, long nextConditionTimestamp, boolean skipDays,
            boolean skipTimeOfDay, boolean forceUserBuildType, boolean ignoreMissingStrings) {
        this.daysSince = daysSince;
        this.lastSyncTimestamp = lastSyncTimestamp;
        this.syncIntervalHours = syncIntervalHours;
        this.lastConditionTimestamp = lastConditionTimestamp;
        this.nextConditionTimestamp = nextConditionTimestamp;
        this.skipDays = skipDays;
        this.skipTimeOfDay = skipTimeOfDay;
        this.forceUserBuildType = forceUserBuildType;
        this.ignoreMissingStrings = ignoreMissingStrings;
    }
}
