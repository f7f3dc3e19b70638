/*
 * Writes one key/value feedback pair into the user table on a background thread, opening a
 * ProviderDatabaseClient for that single write.
 */
package com.velnenor.getmore.client.ui;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.velnenor.getmore.client.database.FeedbackStore;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.util.Logger;

/**
 * Saves user feedback in a background thread.
 */
class FeedbackUpdaterTask extends AsyncTask<Void, Void, Void> {

    private final ContentResolver resolver;
    private final String key;
    private final String value;

    FeedbackUpdaterTask(ContentResolver resolver, String key, String value) {
        this.resolver = resolver;
        this.key = key;
        this.value = value;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // try-with-resources closes the client even when saveFeedback throws. Only SQLiteException
        // is caught and logged, so any other exception still leaves doInBackground.
        try (ProviderDatabaseClient client = new ProviderDatabaseClient(resolver)) {
            FeedbackStore.saveFeedback(client.getDatabase().getUserTable(), key, value);
        } catch (SQLiteException e) {
            // Update failed due to a database error.
            Logger.logWarning("FeedbackUpdaterTask: Could not access the database: " + e);
        }

        // No result is produced and onPostExecute is not overridden, so nothing runs back on the
        // UI thread.
        return null;
    }
}
