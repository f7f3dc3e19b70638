/*
 * Reads three settings flags off the main thread and hands them to a listener that is still alive.
 * The constructor captures the resolver and package manager. doInBackground runs computeResult on
 * a worker thread, which opens the provider database and fills a three-slot array. onPostExecute
 * then passes that array to publishResult on the main thread, which unpacks it into
 * onSettingsChecked in slot order.
 */
package com.velnenor.getmore.client.ui.inbox.tasks;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.PackageVersions;

import java.lang.ref.WeakReference;

/**
 * An asynchronous task for checking settings and updating the calling
 * activity. An activity using this task must implement the
 * {@link SettingsCheckerListener} interface.
 */
public class SettingsCheckerTask extends AsyncTask<Void, Void, Boolean[]> {

    /**
     * Held weakly so a pending task does not keep a finished activity alive, which is why every
     * read checks for null.
     */
    private final WeakReference<SettingsCheckerListener> activityRef;

    private final ContentResolver resolver;

    private final PackageManager packageManager;


    /**
     * Create new SettingsCheckerTask object for the given activity.
     *
     * @param listener An activity implementing the SettingsCheckerListener interface.
     */
    public SettingsCheckerTask(final SettingsCheckerListener listener) {
        // The listener is dereferenced at once, so it must be non-null and able to supply its
        // context when the task is built.
        activityRef = new WeakReference<SettingsCheckerListener>(listener);
        resolver = listener.getContentResolver();
        packageManager = listener.getApplicationContext().getPackageManager();
    }

    protected void publishResult(final Boolean[] result) {
        SettingsCheckerListener activity = activityRef.get();

        // A null result means the check was skipped or the database failed; in that case the
        // listener is simply not called.
        if (activity != null && !activity.isDestroyed() && result != null) {
            activity.onSettingsChecked(result[0], result[1], result[2]);
        }
    }

    protected Boolean[] computeResult(Void... params) {
        Boolean[] result = null;
        SettingsCheckerListener activity = activityRef.get();

        // When the task is cancelled or the activity is gone, this returns null without opening
        // the database.
        if (!isCancelled() && activity != null && !activity.isDestroyed()) {
            try (ProviderDatabaseClient dbClient = new ProviderDatabaseClient(resolver)) {
                AppSettings appSettings = new AppSettings(dbClient.getDatabase());

                result = new Boolean[3];
                // Slots 0, 1 and 2 must keep the order that publishResult passes on.
                result[0] = PackageVersions.isGetToKnowItVersionOne(packageManager);
                result[1] = appSettings.areNotificationsEnabled(activity.getApplicationContext());
                result[2] = PackageVersions.isGetToKnowItVersionTwo(packageManager);
            } catch (SQLiteException ex) {
                Logger.logWarning("SettingsCheckerTask: Could not access the database: " + ex);
                // Discards a partly filled array, so publishResult only needs to test the array
                // itself for null.
                result = null;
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
