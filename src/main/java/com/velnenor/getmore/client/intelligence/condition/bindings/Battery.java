/*
 * Gives condition scripts the battery level and charger state, re-reading the latest battery
 * broadcast on every call.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.webkit.JavascriptInterface;

/**
 * JavaScript condition bindings for the battery, read from the sticky battery broadcast.
 */
public class Battery {

    public static final String NAME = "_Battery";

    private final Context context;

    public Battery(Context context) {
        this.context = context;
    }

    /**
     * Registering a null receiver returns the current sticky broadcast and registers nothing, so
     * there is nothing to unregister; the result can be null.
     */
    private Intent batteryStatus() {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Charge in percent, or -1 when unknown.
     */
    @JavascriptInterface
    public int level() {
        Intent status = batteryStatus();
        if (status == null) {
            return -1;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scales to percent with integer division, e.g. level 45 of scale 50 gives 90. A missing
        // level, or a zero or missing scale, gives -1 instead of dividing by zero.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    /**
     * True while a charger is connected.
     */
    @JavascriptInterface
    public boolean plugged() {
        Intent status = batteryStatus();
        // EXTRA_PLUGGED is 0 on battery and nonzero for any charger type; a missing broadcast
        // counts as not plugged.
        return status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
