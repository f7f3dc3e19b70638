package com.velnenor.getmore.client.util;

import android.content.Context;
import android.os.Bundle;
import android.util.EventLog;

import java.util.concurrent.TimeUnit;

/**
 * Helper to check in the event log if the user has a performed a certain action recently.
 *
 */
public class RecentActionChecker {
    private static final long THREE_SECONDS = 3000;
    private static final String SYSUI_ACTION = "sysui_action";
    /**
     * This value is compared as a string prefix of the event data, not as a number.
     */
    private static final String PUSH_PRESSED = "148";

    /**
     * Checks if the event log has a sysui action starting with "148" in the last three seconds.
     *
     * @param context The context to check in.
     * @return true if such an action was found.
     */
    public static boolean hasRecentSysuiAction(final Context context) {
        boolean hasRecentAction = false;
        long currentTime = System.currentTimeMillis();
        int sysuiTagCode = EventLog.getTagCode(SYSUI_ACTION);
        // getTagCode returns -1 when the tag is unknown on this device, and the check then reports
        // false.
        if (sysuiTagCode != -1) {
            Bundle readEventsArgs = new Bundle();
            int[] tags = new int[] { sysuiTagCode };
            readEventsArgs.putIntArray("tags", tags);
            Bundle readEventsResult = PrivilegedProvider.callPrivileged(context,
                    "EventLog.readEvents", readEventsArgs);
            String[] data = readEventsResult.getStringArray("data");
            long[] timeNanos = readEventsResult.getLongArray("timeNanos");
            // Data and timestamps are paired by index, so if their lengths differ the whole result
            // is skipped.
            if (data != null && timeNanos != null && data.length == timeNanos.length) {
                for (int i = 0; i < data.length; i++) {
                    if (data[i] != null && data[i].startsWith(PUSH_PRESSED)) {
                        // Nanoseconds are converted to milliseconds so they can be compared with
                        // currentTimeMillis, e.g. 5,000,000,000 ns becomes 5000 ms.
                        long timeMillis = TimeUnit.NANOSECONDS.toMillis(timeNanos[i]);
                        long millisPassed = currentTime - timeMillis;
                        // Only events that are more than 0 and less than 3000 ms old count. A
                        // timestamp later than now gives a negative difference and is ignored.
                        if (millisPassed > 0 && millisPassed < THREE_SECONDS) {
                            return true;
                        }
                    }
                }
            }
        }
        return hasRecentAction;
    }
}
