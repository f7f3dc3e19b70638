package com.velnenor.getmore.client.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.util.AppEnabledChecker;

/**
 * The BroadcastReceiver that will get the intent broadcasted from the AlarmManager
 */
public class GetMoreAlarmManager$AlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // When the app is disabled the alarm is dropped without starting the service, so no wake
        // lock is taken.
        if (AppEnabledChecker.isEnabled(context)) {
            Logger.logVerbose("Handle intent from AlarmManager");

            intent.setClass(context, GetMoreAlarmManager$AlarmService.class);
            // The wake lock is held until AlarmService calls completeWakefulIntent.
            startWakefulService(context, intent);
        }
    }
}
