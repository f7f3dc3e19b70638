/*
 * Schedules one alarm window and, when it fires, evaluates the messages that have timer triggers.
 * AlarmReceiver, or AlarmReceiverDebug on non-user builds, hands the broadcast to AlarmService
 * under a wake lock. The service runs runTimerTriggers and then calls scheduleAlarm with the same
 * timestamp to set the next window, because setWindow sets a one-shot alarm. After that it
 * processes queued notifications. triggerIntervalMillis is static state shared by all callers and
 * is loaded from resources once per process.
 */
package com.velnenor.getmore.client.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.analytics.BugEvents;
import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.DatabaseHelper;
import com.velnenor.getmore.client.database.MessageTable;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.intelligence.condition.ConditionEngine;
import com.velnenor.getmore.client.intelligence.condition.ConditionEvaluator;
import com.velnenor.getmore.client.intelligence.condition.model.TimeWindow;
import com.velnenor.getmore.client.intelligence.condition.model.TimerCondition;
import com.velnenor.getmore.client.network.ServiceUrls;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.MonitorSettings;
import com.velnenor.getmore.client.util.ThreadUtils;
import com.velnenor.getmore.client.util.UpdateNotifier;
import com.velnenor.getmore.util.AppEnabledChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Manager that schedules a periodic alarm and runs timer based triggers when the alarm
 * is broadcasted.
 */
public class GetMoreAlarmManager {

    /**
     * Length of the window requested for the default alarm.
     */
    private static final long timerWindowMillis = TimeUnit.MINUTES.toMillis(10);

    /**
     * Minimum delay from now before an alarm window may start.
     */
    private static final long minimumWindowMillis = TimeUnit.MINUTES.toMillis(5);

    /**
     * Timer trigger interval, read from the resources on first use.
     */
    private static long triggerIntervalMillis = -1;

    /**
     * Runs the timer based triggers. Called from the AlarmService when the alarm has been
     * broadcasted.
     */
    public static void runTimerTriggers(Context context,
            DatabaseHelper dbHelper, AppSettings settings, long triggerTime) {
        // Database queries and condition evaluation block, so callers must be off the main thread;
        // the worker thread of AlarmService meets this.
        ThreadUtils.assertOnBackgroundThread();

        // A new app version code or a new OS incremental build both count as a version change, and
        // each stored value is updated as soon as it differs, so one change causes one reset.
        boolean newVersion = false;
        int version = ServiceUrls.VALUE_APP_VERSION_CODE;
        if (version != settings.getCurrentAppVersion()) {
            settings.setCurrentAppVersion(version);
            newVersion = true;
        }

        if (!TextUtils.equals(
                Build.VERSION.INCREMENTAL, settings.getCurrentBuildVersion())) {
            settings.setCurrentBuildVersion(Build.VERSION.INCREMENTAL);
            newVersion = true;
        }

        MessageTable messageTable = dbHelper.getMessageTable();

        // The reset happens before the timer query, so the evaluation below sees the reset state.
        if (newVersion) {
            messageTable.resetConditions();
        }

        List<String> triggerNames = new ArrayList<>();

        try (Cursor cursor = messageTable.queryByTrigger("timer")) {
            int nameColumn = cursor.getColumnIndexOrThrow("message_name");
            int triggerColumn = cursor.getColumnIndexOrThrow("trigger_data");
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameColumn);
                // A message can have several timer rows, and only names already added are skipped.
                // A name is added once any of its rows has no trigger data or is active, so an
                // inactive earlier row does not block a later active one.
                if (triggerNames.contains(name)) {
                    continue;
                }
                String json = cursor.isNull(triggerColumn)
                        ? null : cursor.getString(triggerColumn);
                // Activity is checked at triggerTime, the moment the alarm run started, not at the
                // current time.
                if (json == null || TimerCondition.fromJson(json).isActiveAt(triggerTime)) {
                    Logger.logVerbose("Adding " + name + " for evaluation");
                    triggerNames.add(name);
                }
            }
        }

        LuvpManager luvpManager = LuvpManager.create(context);
        // The engine is closed when this block ends.
        try (ConditionEngine engine =
                new ConditionEngine(context, dbHelper, settings, luvpManager)) {
            ConditionEvaluator conditionEvaluator =
                    new ConditionEvaluator(engine, dbHelper.getMessageTable());
            // An interrupted evaluation is logged, but the last trigger time below is still
            // written.
            try {
                conditionEvaluator.evaluateConditions(triggerNames);
            } catch (InterruptedException e) {
                BugEvents.logCriticalBug("Evaluating conditions for timer trigger " +
                        "interrupted after " +
                        (System.currentTimeMillis() - triggerTime) + " ms: " + e);
            }
            settings.setConditionTriggerLastTime(System.currentTimeMillis());
        } catch (InterruptedException e) {
            // Reached when creating or closing the engine is interrupted. If creation failed,
            // evaluation and the last trigger time are skipped, but monitors still start below.
            BugEvents.logCriticalBug("Creating condition engine for timer trigger " +
                    "interrupted after " +
                    (System.currentTimeMillis() - triggerTime) + " ms: " + e);
        }

        // Monitors start on every run, whatever the evaluation outcome.
        MonitorSettings.startMonitors(context, messageTable);
    }

    /**
     * Schedules the next alarm window with the AlarmManager, based on the timer conditions
     * stored for the messages.
     */
    public static void scheduleAlarm(Context context, MessageTable messageTable, long now) {
        // Wall-clock start of this method, used only to log how long scheduling took; the window
        // math uses now.
        long startTime = System.currentTimeMillis();

        List<TimerCondition> conditions = new ArrayList<>();
        try (Cursor cursor = messageTable.queryByTrigger("timer")) {
            int triggerDataColumn = cursor.getColumnIndexOrThrow("trigger_data");
            while (cursor.moveToNext()) {
                if (!cursor.isNull(triggerDataColumn)) {
                    conditions.add(TimerCondition.fromJson(cursor.getString(triggerDataColumn)));
                }
            }
        }

        // The value -1 marks the interval as not yet loaded; the resource is read once and then
        // cached in the static field.
        if (triggerIntervalMillis == -1) {
            long hours = context
                    .getResources()
                    .getInteger(R.integer.condition_trigger_timer_interval_hours);
            triggerIntervalMillis = TimeUnit.HOURS.toMillis(hours);
        }

        // The default window opens one trigger interval after now and lasts 10 minutes. For
        // example, an interval of 24 hours gives a start of now + 86,400,000 ms.
        TimeWindow desiredWindow =
                new TimeWindow(now + triggerIntervalMillis, timerWindowMillis);

        // The window actually used comes from merging the stored timer conditions with the default
        // window, relative to now.
        TimeWindow timeWindow =
                TimerCondition.mergeWindows(conditions, now, desiredWindow);

        // Make sure we don't try to set an alarm with a start time in the past
        long windowStart = timeWindow.start < now + minimumWindowMillis
                ? now + minimumWindowMillis : timeWindow.start;
        // An explicit AlarmReceiver intent with request code 0 and flags 0 gives the same
        // PendingIntent identity as in cancelAlarm, so both methods address one alarm.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Drops any earlier window for this PendingIntent before the new one is set.
        am.cancel(pendingIntent);

        // RTC uses wall-clock time and does not wake a sleeping device. The alarm may fire
        // anywhere from windowStart to windowStart plus the window length.
        am.setWindow(
                AlarmManager.RTC,
                windowStart,
                timeWindow.length,
                pendingIntent);

        // This offset is used only in the log. For example, 5,400,000 ms prints as 1 h and 30 m,
        // with the minutes taken modulo 60.
        long triggerInMills = windowStart - now;
        long elapsedMs = System.currentTimeMillis() - startTime;

        Logger.logVerbose(String.format(Locale.US,
                "Alarm scheduled in %d ms, windowStart=%d (in %d h, %d m), windowLength=%d (%d h, %d m)",
                elapsedMs,
                windowStart,
                TimeUnit.MILLISECONDS.toHours(triggerInMills),
                TimeUnit.MILLISECONDS.toMinutes(triggerInMills) % 60,
                timeWindow.length,
                TimeUnit.MILLISECONDS.toHours(timeWindow.length),
                TimeUnit.MILLISECONDS.toMinutes(timeWindow.length) % 60));
    }

    /**
     * Method that cancels the next scheduled alarm
     */
    public static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        am.cancel(pendingIntent);
    }

    /**
     * The BroadcastReceiver that will get the intent broadcasted from the AlarmManager
     */
    public static class AlarmReceiver extends WakefulBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the app is disabled, the broadcast is dropped, no service runs, and this path
            // schedules no next alarm.
            if (AppEnabledChecker.isEnabled(context)) {
                Logger.logVerbose("Handle intent from AlarmManager");

                // The received intent is reused with its class replaced so that it reaches
                // AlarmService; startWakefulService holds a wake lock until AlarmService releases
                // it.
                intent.setClass(context, AlarmService.class);
                startWakefulService(context, intent);
            }
        }
    }

    /**
     * The BroadcastReceiver that will get the debug intent to simulate the intent broadcasted
     * from the AlarmManager
     */
    public static class AlarmReceiverDebug extends WakefulBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on non-user builds and only for the explicit timer action, then follows
            // the same path as AlarmReceiver.
            if (AppEnabledChecker.isEnabled(context) && !"user".equals(Build.TYPE)
                    && "com.velnenor.getmore.ACTION_TRIGGER_TIMER".equals(intent.getAction())) {
                intent.setClass(context, AlarmService.class);
                startWakefulService(context, intent);
            }
        }
    }

    /**
     * This is the IntentService that will run the triggers.
     */
    public static class AlarmService extends IntentService {

        public AlarmService() {
            super("AlarmService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // The database client is closed at the end of this block, after notifications are
            // processed.
            try (ProviderDatabaseClient client =
                    new ProviderDatabaseClient(getContentResolver())) {
                DatabaseHelper dbHelper = client.getDatabase();
                AppSettings settings = new AppSettings(dbHelper);
                // When an update is needed, no triggers run and no new alarm is scheduled here.
                if (!UpdateNotifier.needsUpdate(settings, getPackageManager())) {
                    // One timestamp is shared, so the triggers are judged and the next window is
                    // computed from the same moment.
                    long now = System.currentTimeMillis();
                    GetMoreAlarmManager.runTimerTriggers(this, dbHelper, settings, now);
                    MessageTable messageTable = dbHelper.getMessageTable();
                    GetMoreAlarmManager.scheduleAlarm(this, messageTable, now);
                    NotificationManager.processQueuedNotifications(this, dbHelper, settings);
                }
            } catch (SQLiteException e) {
                // A database failure skips the remaining steps, including scheduling the next
                // alarm.
                Logger.logWarning("AlarmService: Could not access the database: " + e);
            } finally {
                // Runs on every exit path to release the wake lock. The method is static, so it
                // also handles intents started by AlarmReceiverDebug.
                AlarmReceiver.completeWakefulIntent(intent);
            }
        }
    }
}
