/*
 * Exposes the next alarm clock's trigger time to condition scripts. The AlarmManager is fetched
 * once in the constructor and queried afresh on every call.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.app.AlarmManager;
import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * JavaScript condition bindings for the user's alarm clock.
 */
public class Alarm {

    public static final String NAME = "_Alarm";

    private final AlarmManager alarmManager;

    public Alarm(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Time of the next alarm clock in epoch milliseconds, or -1 when none is set.
     */
    @JavascriptInterface
    public long nextAlarmTime() {
        AlarmManager.AlarmClockInfo next = alarmManager.getNextAlarmClock();
        // getNextAlarmClock returns null when no alarm clock is scheduled, and that becomes -1, so
        // scripts must test for it before comparing times.
        return next != null ? next.getTriggerTime() : -1;
    }
}
