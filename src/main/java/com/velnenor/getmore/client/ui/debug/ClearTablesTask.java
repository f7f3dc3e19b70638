package com.velnenor.getmore.client.ui.debug;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.velnenor.getmore.client.notification.NotificationHelper;
import com.velnenor.getmore.client.util.Logger;

/**
 * Debug task that runs both notification table cleanups off the UI thread.
 */
class ClearTablesTask extends AsyncTask<Void, Void, Void> {

    /**
     * Content resolver used to clear tables
     */
    private final ContentResolver contentResolver;

    /**
     * Creates a task for clearing the database tables via content resolver.
     *
     * @param contentResolver Content resolver
     */
    public ClearTablesTask(final ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /**
     * Clears the tables.
     *
     * @param params Ignored
     */
    @Override
    protected Void doInBackground(final Void... params) {
        try {
            // The purge runs before the stale-entry cleanup. If the purge throws a
            // SQLiteException, the cleanup is skipped and the error is only logged.
            NotificationHelper.resetConditions(contentResolver);
            NotificationHelper.clearUserData(contentResolver);
        } catch (final SQLiteException s) {
            Logger.logWarning("ClearTablesTask: Could not access the database: " + s);
        }
        return null;
    }

}
