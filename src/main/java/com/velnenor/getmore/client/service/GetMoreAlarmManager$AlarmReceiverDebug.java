package com.velnenor.getmore.client.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.velnenor.getmore.util.AppEnabledChecker;

/**
 * The BroadcastReceiver that will get the debug intent to simulate the intent broadcasted
 * from the AlarmManager
 */
public class GetMoreAlarmManager$AlarmReceiverDebug extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only on non-user builds and only for the trigger action; the intent then takes the same
        // path as a real alarm.
        if (AppEnabledChecker.isEnabled(context) && !"user".equals(Build.TYPE)
                && "com.velnenor.getmore.ACTION_TRIGGER_TIMER".equals(intent.getAction())) {
            intent.setClass(context, GetMoreAlarmManager$AlarmService.class);
            // The wake lock is released in the finally block of AlarmService.
            startWakefulService(context, intent);
        }
    }
}
