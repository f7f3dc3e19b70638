/*
 * Reads three update flags off the main thread: whether the package is outdated, whether an update
 * check is overdue, and whether the update takes two steps. computeResult fills a three-slot array
 * from the stored app settings on a worker thread. onPostExecute then calls publishResult on the
 * main thread, which forwards the slots to onUpdateChecked only when every slot is set and the
 * activity is still alive.
 */
package com.velnenor.getmore.client.ui.inbox.tasks;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.UpdateNotifier;

import java.lang.ref.WeakReference;

public class UpdateCheckerTask extends AsyncTask<Void, Void, Boolean[]> {

    /**
     * Weak so the task does not hold a finished activity in memory.
     */
    private final WeakReference<UpdateCheckerListener> activityRef;

    private final ContentResolver resolver;

    private final PackageManager packageManager;

    /**
     * Create new UpdateCheckerTask object for the given activity.
     *
     * @param listener An activity implementing the UpdateCheckerListener interface.
     */
    public UpdateCheckerTask(final UpdateCheckerListener listener) {
        activityRef = new WeakReference<UpdateCheckerListener>(listener);
        resolver = listener.getContentResolver();
        packageManager = listener.getApplicationContext().getPackageManager();
    }

    protected void publishResult(final Boolean[] result) {
        UpdateCheckerListener activity = activityRef.get();

        // Each slot is tested because the catch below keeps a partly filled array. For example, if
        // slot 1 throws, slot 0 is set but slots 1 and 2 stay null, hasFlags is false, and
        // unboxing a null never happens.
        boolean hasFlags = result != null && result[0] != null && result[1] != null
                && result[2] != null;

        if (activity != null && !activity.isDestroyed() && hasFlags) {
            activity.onUpdateChecked(result[0], result[1], result[2]);
        }
    }

    protected Boolean[] computeResult(Void... params) {
        Boolean[] result = null;
        UpdateCheckerListener activity = activityRef.get();

        // When the task is cancelled or the activity is gone, this returns null without opening
        // the database.
        if (!isCancelled() && activity != null && !activity.isDestroyed()) {

            try (ProviderDatabaseClient dbClient = new ProviderDatabaseClient(resolver)) {
                AppSettings appSettings = new AppSettings(dbClient.getDatabase());

                result = new Boolean[3];
                // The slot order must match the arguments in publishResult.
                result[0] = UpdateNotifier.isPackageVersionOutdated(appSettings, packageManager);
                result[1] = UpdateNotifier.isUpdateCheckOverdue(appSettings);
                result[2] = appSettings.isTwoStepsUpdate();
            } catch (SQLiteException ex) {
                Logger.logWarning("UpdateCheckerTask: Could not access the database: " + ex);
            }
        }

        return result;
    }

    @Override
    protected Boolean[] doInBackground(Void... params) {
        return computeResult(params);
    }

    @Override
    protected void onPostExecute(Boolean[] result) {
        publishResult(result);
    }
}
