package com.velnenor.getmore.client.util;

import android.util.Log;

public class PowerLog {

    // Only enabled for the power measurement build type
    static final boolean enabled = "standard".equals("powerMeasurement");

    /**
     * The two literals differ, so enabled is false and nothing is logged.
     */
    public static void logPowerMeasurement(String message) {
        if (enabled) {
            Log.d("GetMore", "PowerMeasurement " + message);
        }
    }
}
