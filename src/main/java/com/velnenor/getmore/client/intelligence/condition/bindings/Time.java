package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.util.TriggerScore;

/**
 * {@code Time} is exposed to the webframework, it gives the webframework easy access to
 * time data such as "days app has been running" and "current time".
 */
public class Time {
    /**
     * All webframework components should be registered under the same object name. This object defines
     * this name.
     */
    public static final String NAME = "_Time";

    private final Context context;
    private final AppSettings settings;

    /**
     * @param context This should be an Application context.
     * @param settings The app settings used to compute the running days.
     */
    public Time(Context context, AppSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * @return The amount of days the app has been running.
     */
    @JavascriptInterface
    public long daysRunning() {
        // The value comes from TriggerScore using the stored settings and resources, and is handed
        // to JS without further conversion.
        return TriggerScore.computeTriggerScoreFromResources(settings, context.getResources());
    }

    /**
     * Exposes the Java {@link System#currentTimeMillis()}.
     *
     * @return The current time in unix time.
     */
    @JavascriptInterface
    public long now() {
        // Milliseconds since the epoch from the wall clock, so it jumps if the user changes the
        // device time.
        return System.currentTimeMillis();
    }
}
