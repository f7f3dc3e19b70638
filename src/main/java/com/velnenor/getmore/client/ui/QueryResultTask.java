package com.velnenor.getmore.client.ui;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.velnenor.getmore.client.util.SystemSettings;

/**
 * Queries for some setting in a background thread.
 */
class QueryResultTask extends AsyncTask<Void, Void, Boolean> {

    private final String query;
    private final ContentResolver resolver;
    private final ResultCallback callback;

    QueryResultTask(String query, ContentResolver resolver, ResultCallback callback) {
        this.query = query;
        this.resolver = resolver;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs on the background thread, because reading the setting goes through the content
        // resolver.
        return SystemSettings.isSettingEnabled(resolver, query);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // onPostExecute runs on the main thread, so the callback can touch views directly.
        callback.onResult(result);
    }
}
