/*
 * Static entry points for background work: rescheduling jobs and alarms, running the cloud sync,
 * bumping statistics, and uploading diagnostics and Data Platform events. Each database-backed
 * method opens a ProviderDatabaseClient in try-with-resources and builds AppSettings over its
 * DatabaseHelper. The sync and both uploads return early when UpdateNotifier reports that an
 * update is needed. Both uploads skip all work when CTA requirements are fulfilled and record
 * success only for one specific HTTP status, leaving stored state unchanged otherwise. Most
 * methods assert that they run off the main thread, which LuvpFetcher also requires on the
 * diagnostics path.
 */
package com.velnenor.getmore.client.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.velnenor.getmore.client.analytics.CloudEvents;
import com.velnenor.getmore.client.analytics.Diagnostics;
import com.velnenor.getmore.client.analytics.RawEvent;
import com.velnenor.getmore.client.analytics.TimingEvents;
import com.velnenor.getmore.client.analytics.UserEvents;
import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.DataPlatformReader;
import com.velnenor.getmore.client.database.DataPlatformTable;
import com.velnenor.getmore.client.database.DatabaseHelper;
import com.velnenor.getmore.client.database.HistoryOps;
import com.velnenor.getmore.client.database.MessageTable;
import com.velnenor.getmore.client.database.MockSkipSettings;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.intelligence.condition.ConditionEngine;
import com.velnenor.getmore.client.intelligence.condition.ConditionEvaluator;
import com.velnenor.getmore.client.network.CloudClient;
import com.velnenor.getmore.client.network.CloudClientImpl;
import com.velnenor.getmore.client.network.ServiceUrls;
import com.velnenor.getmore.client.network.SyncException;
import com.velnenor.getmore.client.network.SyncTask;
import com.velnenor.getmore.client.util.FileUtils;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.PowerLog;
import com.velnenor.getmore.client.util.ThreadUtils;
import com.velnenor.getmore.client.util.TriggerScore;
import com.velnenor.getmore.client.util.UpdateNotifier;
import com.velnenor.getmore.cta.CtaRequirements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.zip.CRC32;

import org.json.JSONException;

/**
 * This class wraps the different SyncTask:s and helps with handling global errors.
 */
public class SyncTasks {

    /**
     * Add all alarms of the database to the AlarmManagerService
     */
    public static void resetAlarms(Context context) {
        // Jobs are rescheduled before any database work; unlike scheduleJobs, this method does not
        // assert a background thread, even though it opens a provider client below.
        new GetMoreJobScheduler(context).rescheduleJobs();
        try (ProviderDatabaseClient databaseClient = new ProviderDatabaseClient(context.getContentResolver())) {
            // Alarms are computed from the message table relative to the current wall-clock
            // time.
            GetMoreAlarmManager.scheduleAlarm(context, databaseClient.getDatabase().getMessageTable(), System.currentTimeMillis());
        }
    }

    /**
     * Schedules all jobs from the jobScheduler.
     */
    public static void scheduleJobs(Context context) {
        ThreadUtils.assertOnBackgroundThread();
        new GetMoreJobScheduler(context).rescheduleJobs();
    }

    /**
     * Schedule and Reset all jobs
     */
    public static void rescheduleJobs(Context context) {
        new GetMoreJobScheduler(context).rescheduleJobs();
        // This cancels the alarm, unlike the resetAlarms of this class, which sets it.
        GetMoreAlarmManager.cancelAlarm(context);
    }

    /**
     * Calls in to the SyncTask with proper error handling.
     */
    public static void runSync(Context context) {
        ThreadUtils.assertOnBackgroundThread();
        try (ProviderDatabaseClient databaseClient = new ProviderDatabaseClient(context.getContentResolver())) {
            DatabaseHelper database = databaseClient.getDatabase();
            AppSettings settings = new AppSettings(database);
            // When an update is needed the sync is skipped entirely and no sync-completed event is
            // logged.
            if (UpdateNotifier.needsUpdate(settings, context.getPackageManager())) {
                return;
            }
            // t1 is read once, but elapsed time is recomputed separately for the power log and the
            // timing event, so the two figures can differ slightly; a sync from t1=1000 ending at
            // 1450 logs 450ms.
            long t1 = System.currentTimeMillis();
            // A fresh CloudClient is created per sync; the boolean result decides whether a timing
            // event is logged, while the completion event is logged either way.
            boolean success = SyncTask.sync(context, database, settings,
                    CloudClient.create(context));
            PowerLog.logPowerMeasurement("Sync Completed:" + success + " time:" + (System.currentTimeMillis() - t1) +"ms ");
            if (success) {
                TimingEvents.logSyncCompletedTime(System.currentTimeMillis() - t1);
            }
            CloudEvents.logSyncCompleted(success);
        } catch (SignatureException e) {
            CloudEvents.logSignatureError(e);
        } catch (SyncException e) {
            CloudEvents.logSslContextError(e);
        } catch (TimeoutException e) {
            CloudEvents.logTimeoutError(e);
        } catch (SQLiteException e) {
            CloudEvents.logSyncSqliteError(e);
        }
    }

    /**
     * Tracks various values of the app and logs them.
     */
    public static void updateStatistics(Context context) {
        ThreadUtils.assertOnBackgroundThread();
        try (ProviderDatabaseClient databaseClient = new ProviderDatabaseClient(context.getContentResolver())) {
            DatabaseHelper database = databaseClient.getDatabase();
            AppSettings settings = new AppSettings(database);
            // Each call increments the stored periodic counter by one, before TriggerScore reads
            // the same settings.
            settings.setPeriodicCounter(settings.getPeriodicCounter() + 1);
            int triggerScore = TriggerScore.computeTriggerScoreFromResources(settings, context.getResources());
            long messages = HistoryOps.countMessages(database.getHistoryTable());
            UserEvents.logDiscoveredTips(messages, triggerScore);
        }
    }

    public static void uploadDiagnostics(Context context) throws SyncException,
            IOException, InterruptedException {
        ThreadUtils.assertOnBackgroundThread();
        // This check runs before any database is opened, so release builds and CTA-fulfilled
        // installs do no diagnostics work at all.
        if (!Diagnostics.isDebugBuild || CtaRequirements.isCtaFulfilled(context)) {
            return; // never try to upload diagnostics when CTA is fulfilled
        }

        Logger.logVerbose("evaluateAndUploadDiagnostics");

        try (ProviderDatabaseClient databaseClient = new ProviderDatabaseClient(context.getContentResolver())) {
            DatabaseHelper database = databaseClient.getDatabase();
            AppSettings settings = new AppSettings(database);
            if (UpdateNotifier.needsUpdate(settings, context.getPackageManager())) {
                return;
            }
            List<String> timerNames = loadTimerMessageNames(database.getMessageTable());

            // evaluate all conditions
            LuvpManager luvpManager = LuvpManager.create(context);
            // LuvpManager.create above blocks this thread for up to two 30-second waits and can
            // return null, for example when the LUVP service is not installed; the engine is built
            // with whatever it returned.
            try (ConditionEngine engine = new ConditionEngine(context, database, settings, luvpManager)) {
                MockSkipSettings mockSettings = new MockSkipSettings(database);
                // The timeChecks mock-skip flag is set only around the evaluation; the finally
                // block clears it even when evaluateConditions throws, so the flag is not left
                // set.
                mockSettings.setMockSkip("timeChecks", true);

                ConditionEvaluator evaluator = new ConditionEvaluator(engine, database.getMessageTable(),
                        new Diagnostics(context));
                try {
                    evaluator.evaluateConditions(timerNames);
                } finally {
                    mockSettings.setMockSkip("timeChecks", false);
                }

                byte[] data = FileUtils.readFile(context, "diagnostics.json");
                // A null or empty file ends the call without touching the stored checksum.
                if (data == null || data.length == 0) {
                    return; // nothing to upload now.
                }

                // calculate CRC32 of the diagnostics file
                CRC32 crc = new CRC32();
                // A CRC32 over the whole file gives a cheap fingerprint for telling whether the
                // content changed since the last successful upload.
                crc.update(data, 0, data.length);
                long checksum = crc.getValue();

                // see if we have already uploaded this diagnostics file before
                long previousChecksum = settings.getDiagnosticsChecksum();
                // A stored checksum of 0 counts as no previous upload and never suppresses one, so
                // a file whose CRC happens to be 0 is uploaded on every call.
                if (previousChecksum != 0 && previousChecksum == checksum) {
                    return; // we have already uploaded this diagnostics file.
                }

                String url = ServiceUrls.getDiagnosticsUrl(context);
                CloudClientImpl client = new CloudClientImpl(context);
                String contentType = "application/json; charset=UTF-8";
                int statusCode = client.upload(url, contentType, data);

                // Only 201 Created records the checksum; any other status keeps the previous
                // value, so the same file is sent again on the next call.
                if (statusCode == HttpURLConnection.HTTP_CREATED) {
                    settings.setDiagnosticsChecksum(checksum);
                } else {
                    Logger.logVerbose("Could not upload diagnostics file: status code: " + statusCode);
                }
            }
        }
    }

    /**
     * Upload data collected to the Data Platform.
     */
    public static void uploadEvents(Context context) throws SyncException, IOException, JSONException {
        ThreadUtils.assertOnBackgroundThread();
        if (CtaRequirements.isCtaFulfilled(context)) {
            return; // never try to upload events when CTA is fulfilled
        }

        try (ProviderDatabaseClient databaseClient = new ProviderDatabaseClient(context.getContentResolver())) {
            DatabaseHelper database = databaseClient.getDatabase();
            AppSettings settings = new AppSettings(database);
            if (UpdateNotifier.needsUpdate(settings, context.getPackageManager())) {
                return;
            }

            DataPlatformTable dataPlatformTable = database.getDataPlatformTable();
            RawEvent dpEvent = DataPlatformReader.readAllPayloads(dataPlatformTable);
            byte[] data = dpEvent.data;

            // A count of 0 means there are no events; this is still reported as a successful upload
            // of 0 events.
            if (dpEvent.count == 0) {
                Logger.logVerbose("No events to upload");
                CloudEvents.logDataplatformUploadSucceeded(0);
                return; // Nothing to upload
            }

            String url = ServiceUrls.getAnalyticsUrl(context);
            CloudClientImpl client = new CloudClientImpl(context);
            String contentType = "application/json; charset=UTF-8";
            int statusCode = client.upload(url, contentType, data);

            // Only 202 Accepted prunes the table, passing the batch timestamp to deleteOlderThan;
            // any other status deletes nothing here and logs the failure status.
            if (statusCode == HttpURLConnection.HTTP_ACCEPTED) {
                dataPlatformTable.deleteOlderThan(dpEvent.timestamp);
                CloudEvents.logDataplatformUploadSucceeded(dpEvent.count);
            } else {
                Logger.logVerbose("Could not upload DataPlatform events: status code: " + statusCode);
                CloudEvents.logDataplatformUploadFailed(statusCode);
            }
        }
    }

    /**
     * @return List of all message names for the timer triggers
     */
    private static List loadTimerMessageNames(MessageTable table) {
        // Returns distinct names in first-seen cursor order, so rows a, b, a give [a, b]; contains
        // is a linear scan, so cost grows quadratically with the row count.
        List<String> timerNames = new ArrayList<>();
        try (Cursor cursor = table.queryByTrigger("timer")) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the query lacks a
            // message_name column; the cursor is still closed by try-with-resources.
            int nameIndex = cursor.getColumnIndexOrThrow("message_name");
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameIndex);
                if (!timerNames.contains(name)) {
                    timerNames.add(name);
                }
            }
        }
        return timerNames;
    }
}
