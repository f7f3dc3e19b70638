package com.velnenor.getmore.client.ui.inbox.tasks;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.service.SyncTasks;
import com.velnenor.getmore.client.util.Logger;

/**
 * An AsyncTask that toggles the value in the "app settings" table in the database for whether
 * notifications are enabled or not. The task also reacts separately to enabling and disabling.
 */
public class NotificationsSwitchTask extends AsyncTask<Boolean, Void, Void> {

    private final Context context;

    /**
     * Constructor.
     *
     * @param context Any app context.
     */
    public NotificationsSwitchTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Boolean... newStates) {
        try (ProviderDatabaseClient dbClient = new ProviderDatabaseClient(context.getContentResolver())) {
            AppSettings appSettings = new AppSettings(dbClient.getDatabase());
            // Only the first argument is used; at least one non-null Boolean must be passed to
            // execute.
            appSettings.setNotificationsEnabled(newStates[0]);
        } catch (SQLiteException e) {
            Logger.logWarning("NotificationsEnabledSwitcherTask: Couldn't access"
                    + " the database: " + e);
            // A failed write skips the alarm and job changes below, so scheduling is left as it
            // was.
            return null;
        }

        // Enabling resets alarms, while disabling reschedules jobs.
        if (newStates[0]) {
            SyncTasks.resetAlarms(context);
        } else {
            SyncTasks.rescheduleJobs(context);
        }
        return null;
    }
}
