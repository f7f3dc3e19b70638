package com.velnenor.getmore.client.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteException;

import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.DatabaseHelper;
import com.velnenor.getmore.client.database.MessageTable;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.UpdateNotifier;

/**
 * This is the IntentService that will run the triggers.
 */
public class GetMoreAlarmManager$AlarmService extends IntentService {

    public GetMoreAlarmManager$AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try (ProviderDatabaseClient client =
                new ProviderDatabaseClient(getContentResolver())) {
            DatabaseHelper dbHelper = client.getDatabase();
            AppSettings settings = new AppSettings(dbHelper);
            // While an update is needed, triggers are not run and no new alarm is scheduled.
            if (!UpdateNotifier.needsUpdate(settings, getPackageManager())) {
                long now = System.currentTimeMillis();
                // The same now is passed to both calls so evaluation and the next window share one
                // reference time.
                GetMoreAlarmManager.runTimerTriggers(this, dbHelper, settings, now);
                MessageTable messageTable = dbHelper.getIntelligenceTable();
                // The alarm fires once per window, so the next one is scheduled after every run.
                GetMoreAlarmManager.scheduleAlarm(this, messageTable, now);
                NotificationManager.processQueuedNotifications(this, dbHelper, settings);
            }
        } catch (SQLiteException e) {
            Logger.logWarning("AlarmService: Could not access the database: " + e);
        } finally {
            // Runs even when the database fails or another exception is thrown, so the receiver's
            // wake lock is always released.
            GetMoreAlarmManager$AlarmReceiver.completeWakefulIntent(intent);
        }
    }
}
