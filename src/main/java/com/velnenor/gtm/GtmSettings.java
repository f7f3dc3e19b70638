/*
 * Reads the device-wide gtm_enabled integer from global settings on every call, with no caching
 * between calls.
 */
package com.velnenor.gtm;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's analytics opt-in.
 */
public final class GtmSettings {
    /**
     * 1 when analytics are enabled on the device, 0 when the user switched them off.
     */
    public static int getEnabledState(Context context) {
        // An absent setting reads as 1, so a device that never wrote the value counts as enabled.
        return Settings.Global.getInt(context.getContentResolver(), "gtm_enabled", 1);
    }
}
