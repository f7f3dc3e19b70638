/*
 * Runs background jobs on an AsyncTask, started either by JobScheduler through onStartJob or by
 * plain service intents through onStartCommand. Both paths go through startJob, which creates a
 * JobTask holding a weak reference back to this service; when that task's onPostExecute runs, it
 * calls finishJob. Scheduler-started jobs are tracked in jobTasks by job id, so onStopJob and
 * onDestroy can cancel them and finishJob can report jobFinished. Intent-started jobs have null
 * parameters, are never tracked, and end by stopping the service. The nested receiver turns
 * broadcasts on non-user builds into those service intents.
 */
package com.velnenor.getmore.client.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;

import com.velnenor.getmore.client.analytics.JobEvents;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.ThreadUtils;
import com.velnenor.getmore.util.AppEnabledChecker;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Service for handling scheduled jobs in the GetMore application using the JobScheduler API.
 */
public class GetMoreJobService extends JobService {

    /**
     * Maps each job id to its running JobTask, and holds only scheduler-started jobs. It is
     * touched only from main-thread callbacks. A second start for an id already present replaces
     * the entry, so the earlier task is no longer tracked.
     */
    private final SparseArray jobTasks = new SparseArray();

    /**
     * Always returns true, which tells JobScheduler that the work goes on in another thread and
     * will be ended by jobFinished. The task is stored only after execute(). This works because
     * its onPostExecute also runs on the main thread, so it cannot reach finishJob before this
     * method has returned.
     */
    private boolean startJob(final JobParameters args, final int jobId) {
        ThreadUtils.assertOnMainThread();
        final JobTask task = new JobTask(args, jobId, getApplicationContext(), new WeakReference<JobService>(this));
        task.execute();
        if (null != args) {
            jobTasks.put(jobId, task);
        }
        return true;
    }

    /**
     * Called from JobTask.onPostExecute. For a tracked job it removes the entry and calls
     * jobFinished with wantsReschedule false. If the entry is already gone, for example after
     * onStopJob, it only logs a warning.
     */
    final void finishJob(final JobParameters args, final int jobId) {
        ThreadUtils.assertOnMainThread();
        if (null != args) {
            final JobTask task = (JobTask) jobTasks.get(jobId);
            if (task != null) {
                jobTasks.delete(jobId);
                jobFinished(args, false);
            } else {
                Logger.logWarning("Job finished not called since job task cannot be found for id " + jobId);
            }
        } else {
            // A job started through onStartCommand is done, so the started service stops.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels every still-tracked scheduler job with interruption. Cancelled AsyncTasks skip
        // onPostExecute, so finishJob is not called for them. Intent-started tasks are not in the
        // map and are not cancelled here.
        for (int i = 0, size = jobTasks.size(); i < size; ++i) {
            final JobTask task = (JobTask) jobTasks.valueAt(i);
            ThreadUtils.logMessage("Task for job id: "
                    + jobTasks.keyAt(i)
                    + " still executing in onDestroy, execution time: "
                    + task.getElapsedTime());
            task.cancel(true);
        }
        jobTasks.clear();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Returns START_NOT_STICKY for a null intent or a null action. Any non-null action returns
        // START_REDELIVER_INTENT, even an unrecognised one that starts nothing.
        int result = START_NOT_STICKY;
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                final int mode;
                // Action strings map to a mode, and each mode to a job id: Sync→1,
                // PeriodicCounter→5, DataPlatform→4, Diagnostics→3. These ids must match the
                // switch in JobTask.runJob. Unknown actions give mode -1 and start no job.
                switch (action) {
                    case "Sync":
                        mode = 0;
                        break;
                    case "PeriodicCounter":
                        mode = 1;
                        break;
                    case "DataPlatform":
                        mode = 3;
                        break;
                    case "Diagnostics":
                        mode = 2;
                        break;
                    default:
                        mode = -1;
                        break;
                }
                // Jobs started from here have no JobParameters and are not tracked.
                switch (mode) {
                    case 0:
                        startJob(null, 1);
                        break;
                    case 1:
                        startJob(null, 5);
                        break;
                    case 3:
                        startJob(null, 4);
                        break;
                    case 2:
                        startJob(null, 3);
                        break;
                    default:
                        break;
                }
                result = START_REDELIVER_INTENT;
            }
        }
        return result;
    }

    @Override
    public boolean onStartJob(final JobParameters args) {
        // The scheduler's job id is what selects the work in JobTask.runJob.
        return startJob(args, args.getJobId());
    }

    @Override
    public boolean onStopJob(final JobParameters args) {
        // Removes the task and interrupts it, logging how long it ran. Returning true asks
        // JobScheduler to reschedule the job. The entry is deleted before cancelling, so the map
        // never holds a cancelled task.
        final int jobId = args.getJobId();
        final JobTask task = (JobTask) jobTasks.get(jobId);
        if (task != null) {
            final long elapsedTime = task.getElapsedTime();
            jobTasks.delete(jobId);
            task.cancel(true);
            JobEvents.logJobInterrupted(jobId, elapsedTime);
            Logger.logWarning(String.format(Locale.US, "got onStopJob for job id %d after running %d ms", jobId, elapsedTime));
        } else {
            Logger.logWarning("Got onStopJob for job id " + jobId + " which is not running!");
        }
        return true;
    }

    /**
     * Receives broadcasts on non-user builds and starts the matching job
     * through {@link GetMoreJobService}.
     */
    public static class JobReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Acts only when the app is enabled and the build type is not "user". Each broadcast
            // action becomes the service action that onStartCommand maps to a job id. No broadcast
            // here starts the PeriodicCounter job.
            if (AppEnabledChecker.isEnabled(context)) {
                String action = intent.getAction();
                if (action != null && !("user".equals(Build.TYPE))) {
                    switch (action) {
                        case "com.velnenor.getmore.ACTION_SYNC":
                            context.startService(new Intent("Sync", null, context, GetMoreJobService.class));
                            break;
                        case "com.velnenor.getmore.ACTION_DIAGNOSTICS":
                            context.startService(new Intent("Diagnostics", null, context, GetMoreJobService.class));
                            break;
                        case "com.velnenor.getmore.ACTION_UPLOAD_DATAPLATFORM":
                            context.startService(new Intent("DataPlatform", null, context, GetMoreJobService.class));
                            break;
                        default:
                    }
                }
            }
        }
    }
}
