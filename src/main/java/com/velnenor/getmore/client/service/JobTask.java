/*
 * Runs one job's work on an AsyncTask background thread, chooses that work by job id, and then
 * reports back to the GetMoreJobService that started it. doInBackground hands off to runJob.
 * runJob records the start time, dispatches to SyncTasks, and finishes in every case by checking
 * for updates and resetting alarms. onPostExecute then calls notifyJobFinished on the main thread.
 */
package com.velnenor.getmore.client.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.velnenor.getmore.client.analytics.BugEvents;
import com.velnenor.getmore.client.network.SyncException;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.StateException;
import com.velnenor.getmore.client.util.ThreadUtils;
import com.velnenor.getmore.client.util.UpdateNotifier;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;

/**
 * AsyncTask for running a JobService task.
 */
class JobTask extends AsyncTask<Void, Void, Void> {

    /**
     * Written on the background thread and read on the main thread by getElapsedTime, hence
     * volatile. A value of 0 means runJob has not begun yet.
     */
    private volatile long startTime;
    private final JobParameters params;
    private final int jobId;
    private final Context context;
    /**
     * Held as a weak reference, so a pending task does not by itself keep the service reachable.
     */
    private final WeakReference<JobService> serviceRef;

    public JobTask(final JobParameters params, final int jobId, final Context context, final WeakReference<JobService> serviceRef) {
        this.params = params;
        this.jobId = jobId;
        this.context = context;
        this.serviceRef = serviceRef;
    }

    /**
     * Gets elapsed time for this job task.
     * @return Elapsed time since task job started, or 0 if it has not started.
     */
    long getElapsedTime() {
        return startTime != 0 ? SystemClock.elapsedRealtime() - startTime : 0;
    }

    protected Void runJob(Void... ignore) {
        startTime = SystemClock.elapsedRealtime();
        try {
            // Job ids must match those chosen in GetMoreJobService.onStartCommand and those used
            // by the scheduler. An unknown id is only logged, but the finally block still runs.
            switch (jobId) {
                case 1:
                    SyncTasks.runSync(context);
                    break;
                case 5:
                    SyncTasks.updateStatistics(context);
                    break;
                case 3:
                    SyncTasks.uploadDiagnostics(context);
                    break;
                case 4:
                    SyncTasks.uploadEvents(context);
                    break;
                default:
                    ThreadUtils.logMessage("Unknown job id: " + jobId);
                    break;
            }
        } catch (InterruptedException e) {
            // cancel(true) from onStopJob or onDestroy interrupts this thread. An interruption is
            // therefore reported as a bug only when the task was not cancelled.
            if (!isCancelled()) {
                BugEvents.logCriticalBug("Job (" + jobId
                        + ") task interrupted after " + getElapsedTime()
                        + " ms without being cancelled: " + e);
            }
        } catch (StateException e) {
            BugEvents.logCriticalBug("Job (" + jobId + ") task PANIC: " + e);
        } catch (SyncException | JSONException | IOException | SQLiteException e) {
            Logger.logVerbose("Job (" + jobId + ") failed to complete: " + e);
        } finally {
            // Runs on every exit path, including cancellation, unknown ids and failures.
            UpdateNotifier.checkForUpdate(context);
            SyncTasks.resetAlarms(context);
        }
        return null;
    }

    /**
     * For jobs started through onStartCommand, params is null, so finishJob stops the service.
     */
    protected void notifyJobFinished(Void ignore) {
        // The reference is null once the service has been garbage collected. In that case the job
        // is never reported as finished.
        final GetMoreJobService jobService = (GetMoreJobService) serviceRef.get();
        if (jobService != null) {
            jobService.finishJob(params, jobId);
        } else {
            Logger.logWarning("Failed calling internal jobFinished as job service reference is null");
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return runJob(voids);
    }

    @Override
    protected void onPostExecute(Void v) {
        notifyJobFinished(v);
    }
}
