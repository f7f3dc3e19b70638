/*
 * Keeps this app's JobScheduler jobs matched to a fixed set defined in code and routes system
 * broadcasts to sync and update work. buildJobMap describes the wanted periodic jobs: ids 1, 5 and
 * 4, plus 3 on debug builds, all run by GetMoreJobService. cancelStaleJobs and rescheduleJobs
 * compare that map with the pending jobs, and a fresh map is built per call because rescheduleJobs
 * removes entries from it. BootReceiver and GetMoreReceiver forward the received intent to
 * BroadcastService with only its target class changed, and the service dispatches on the action on
 * its worker thread.
 */
package com.velnenor.getmore.client.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.util.SparseArray;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.analytics.AppEvents;
import com.velnenor.getmore.client.analytics.BugEvents;
import com.velnenor.getmore.client.analytics.Diagnostics;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.PackageVersions;
import com.velnenor.getmore.client.util.UpdateNotifier;
import com.velnenor.getmore.util.AppEnabledChecker;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Class that handles the scheduling of jobs.
 * Pending jobs whose configuration differs from the one defined here are rescheduled,
 * and pending jobs with ids that are not defined here are cancelled.
 */
public class GetMoreJobScheduler {

    /**
     * Period of job 5: two days in milliseconds.
     */
    public static final long dailyIntervalMillis = TimeUnit.DAYS.toMillis(2);

    private final Context context;
    private final JobScheduler jobScheduler;
    private final long cloudSyncIntervalMillis;
    private final long diagnosticsIntervalMillis;
    private final long dataplatformIntervalMillis;

    /**
     * The intervals are read from resources in hours once, at construction, and converted to
     * milliseconds.
     */
    GetMoreJobScheduler(Context context) {
        this.context = context;
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Resources resources = this.context.getResources();
        cloudSyncIntervalMillis = TimeUnit.HOURS.toMillis(resources
                .getInteger(R.integer.cloud_sync_interval_hours));
        diagnosticsIntervalMillis = TimeUnit.HOURS.toMillis(resources
                .getInteger(R.integer.diagnostics_trigger_timer_interval_hours));
        dataplatformIntervalMillis = TimeUnit.HOURS.toMillis(resources
                .getInteger(R.integer.dataplatform_upload_interval_hours));
    }

    private void scheduleJob(JobInfo jobInfo) {
        // JobScheduler.schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0); a failure is
        // reported but not retried. Scheduling an id that is already pending replaces that job.
        int jobResult = jobScheduler.schedule(jobInfo);
        if (jobResult <= 0) {
            String message = "Failed scheduling job with id " + jobInfo.getId() + ": "
                    + jobResult;
            BugEvents.logCriticalBug(message);
        }
    }

    /**
     * Only these six fields decide whether a pending job matches. A change in any other setting,
     * such as the target component, does not cause a reschedule.
     */
    private boolean sameJobConfig(JobInfo currentJob, JobInfo newJob) {
        return currentJob.getIntervalMillis() == newJob.getIntervalMillis()
                && currentJob.isPeriodic() == newJob.isPeriodic()
                && currentJob.isPersisted() == newJob.isPersisted()
                && currentJob.isRequireCharging() == newJob.isRequireCharging()
                && currentJob.isRequireDeviceIdle() == newJob.isRequireDeviceIdle()
                && currentJob.getNetworkType() == newJob.getNetworkType();
    }

    private SparseArray<JobInfo> buildJobMap() {
        // Keys are job ids, and each builder uses the same id as its key.
        SparseArray<JobInfo> jobs = new SparseArray<>();
        jobs.put(1, buildCloudSyncJob());
        jobs.put(5, buildDailyJob());
        // Job 3 exists only in debug builds, so in other builds a pending job 3 is cancelled as
        // stale.
        if (Diagnostics.isDebugBuild) {
            jobs.put(3, buildDiagnosticsJob());
        }
        jobs.put(4, buildDataplatformJob());
        return jobs;
    }

    private JobInfo buildCloudSyncJob() {
        JobInfo.Builder builder = new JobInfo.Builder(1,
                new ComponentName(context.getPackageName(),
                        GetMoreJobService.class.getName()));
        // Cloud sync waits for charging, device idle and any network, and is kept across reboots.
        builder.setRequiresCharging(true);
        builder.setPeriodic(cloudSyncIntervalMillis);
        builder.setPersisted(true);
        builder.setRequiresDeviceIdle(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        return builder.build();
    }

    private JobInfo buildDailyJob() {
        // Job 5 sets only a period and persistence, so it runs without charging, idle or network
        // constraints.
        JobInfo.Builder builder = new JobInfo.Builder(5,
                new ComponentName(context.getPackageName(),
                        GetMoreJobService.class.getName()));
        builder.setPeriodic(dailyIntervalMillis);
        builder.setPersisted(true);
        return builder.build();
    }

    private JobInfo buildDiagnosticsJob() {
        JobInfo.Builder builder = new JobInfo.Builder(3,
                new ComponentName(context.getPackageName(),
                        GetMoreJobService.class.getName()));
        // Unlike cloud sync, diagnostics does not require device idle.
        builder.setRequiresCharging(true);
        builder.setPeriodic(diagnosticsIntervalMillis);
        builder.setPersisted(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        return builder.build();
    }

    private JobInfo buildDataplatformJob() {
        JobInfo.Builder builder = new JobInfo.Builder(4,
                new ComponentName(context.getPackageName(),
                        GetMoreJobService.class.getName()));
        // Same constraints as cloud sync, with its own interval.
        builder.setRequiresCharging(true);
        builder.setPeriodic(dataplatformIntervalMillis);
        builder.setPersisted(true);
        builder.setRequiresDeviceIdle(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        return builder.build();
    }

    public void cancelStaleJobs() {
        // getAllPendingJobs returns only this app's jobs; when none are pending, nothing is
        // cancelled and no map is built.
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        if (!jobs.isEmpty()) {
            SparseArray<JobInfo> jobMap = buildJobMap();
            // If job id is not in map then cancel it.
            for (JobInfo job : jobs) {
                int jobId = job.getId();
                JobInfo jobInfo = jobMap.get(jobId);
                // Any id missing from the map is cancelled, for example job 3 outside debug
                // builds.
                if (jobInfo == null) {
                    jobScheduler.cancel(jobId);
                }
            }
        }
    }

    public void rescheduleJobs() {
        // Stale ids are cancelled first and the pending list is fetched again, so the loop below
        // sees only ids the map defines.
        cancelStaleJobs();
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        SparseArray<JobInfo> jobMap = buildJobMap();
        // Check fetched jobs against defined map.
        // Reschedule accordingly
        for (JobInfo job : jobs) {
            int jobId = job.getId();
            JobInfo jobInfo = jobMap.get(jobId);
            // A pending job with a matching configuration is left alone and keeps its schedule; a
            // differing one is replaced by scheduling the new JobInfo under the same id.
            if (jobInfo != null && !sameJobConfig(job, jobInfo)) {
                scheduleJob(jobInfo);
            }
            // Each pending id leaves the map whether it matched or not, so what remains are wanted
            // jobs with nothing pending. For example, with pending 1 (same) and 4 (new interval)
            // against map {1, 4, 5}, job 4 is rescheduled, job 1 is untouched and job 5 is
            // scheduled below.
            jobMap.remove(jobId);
        }
        // Schedule remaining jobs
        for (int i = 0; i < jobMap.size(); i++) {
            // Each remaining entry is a wanted job with no pending instance.
            JobInfo jobInfo = jobMap.valueAt(i);
            scheduleJob(jobInfo);
        }
    }

    public void cancelAllJobs() {
        // Cancels every job of this app, including ones that are not in the map.
        jobScheduler.cancelAll();
    }

    /**
     * BroadcastReceiver for the boot completed broadcast; forwards it to the BroadcastService.
     */
    public static class BootReceiver extends BroadcastReceiver {
        @Override
        @SuppressLint("UnsafeProtectedBroadcastReceiver")
        public void onReceive(Context context, Intent intent) {
            // The boot intent keeps its action, which BroadcastService dispatches on.
            intent.setClass(context, BroadcastService.class);
            context.startService(intent);
        }
    }

    /**
     * IntentService that will query the database if needed based on the intents that have
     * been sent to the BroadcastReceiver.
     */
    public static class BroadcastService extends IntentService {

        public BroadcastService() {
            super("BroadcastService");
        }

        /**
         * Handles a single broadcast action.
         */
        private void handleAction(String action) {
            // Callers pass a non-null action; a switch on a null string would throw.
            switch (action) {
                // The stub awake action and boot completion share one branch, which a resource
                // flag can skip.
                case "com.velnenor.getmore.client.ACTION_AWAKE_FROM_STUB":
                case "android.intent.action.BOOT_COMPLETED":
                    if (!getResources()
                            .getBoolean(R.bool.debug_ignore_boot_completed_broadcast)) {
                        PackageManager pm = getPackageManager();
                        // Alarms are reset before the launcher component is enabled and before the
                        // first start is logged.
                        SyncTasks.resetAlarms(this);
                        // The inbox launcher activity is enabled unless the version check reports
                        // version one.
                        if (!PackageVersions.isGetToKnowItVersionOne(pm)) {
                            pm.setComponentEnabledSetting(
                                    new ComponentName(this,
                                            "com.velnenor.getmore.client.ui.inbox." +
                                                    "InboxActivityLauncher"),
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                    PackageManager.DONT_KILL_APP);
                        }
                        AppEvents.logFirstStart();
                        ComponentName componentName =
                                new ComponentName(this, BootReceiver.class);
                        // BootReceiver disables itself after this branch runs, so later boot
                        // broadcasts do not reach it while that component state lasts.
                        // DONT_KILL_APP keeps the running process alive.
                        pm.setComponentEnabledSetting(
                                componentName,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
                    }
                    break;
                // An update of this package goes to UpdateNotifier, then jobs are rescheduled and
                // a sync runs.
                case "android.intent.action.MY_PACKAGE_REPLACED":
                    UpdateNotifier.onPackageReplaced(this);
                    SyncTasks.scheduleJobs(this);
                    SyncTasks.runSync(this);
                    break;
                // A locale change needs only a sync, not new jobs.
                case "android.intent.action.LOCALE_CHANGED":
                    SyncTasks.runSync(this);
                    break;
                // A replaced-package broadcast goes to the privileged handler before the same job
                // and sync steps.
                case "android.intent.action.PACKAGE_REPLACED":
                    UpdateNotifier.onPrivilegedPackageReplaced(this);
                    SyncTasks.scheduleJobs(this);
                    SyncTasks.runSync(this);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String action = intent.getAction();
            // Null actions and a disabled app are ignored; the null check also keeps the switch in
            // handleAction from getting null.
            if (action != null) {
                if (AppEnabledChecker.isEnabled(this)) {
                    try {
                        handleAction(action);
                    } catch (SQLiteException e) {
                        // Database errors are logged and the broadcast is dropped.
                        Logger.logWarning("BroadcastService: Could not access the database: " + e);
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver that forwards the received broadcasts to the BroadcastService.
     */
    public static class GetMoreReceiver extends BroadcastReceiver {
        @Override
        @SuppressLint("UnsafeProtectedBroadcastReceiver")
        public void onReceive(Context context, Intent intent) {
            // Every broadcast routed here is forwarded; unknown actions reach the default case and
            // do nothing.
            intent.setClass(context, BroadcastService.class);
            context.startService(intent);
        }
    }
}
