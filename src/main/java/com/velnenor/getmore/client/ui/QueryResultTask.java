/*
 * Checks on a background thread whether a setting is enabled, then hands the answer to a
 * ResultCallback through onPostExecute on the UI thread.
 */
package com.velnenor.getmore.client.ui;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.velnenor.getmore.client.util.SystemSettings;

/**
 * Queries for some setting in a background thread.
 */
class QueryResultTask extends AsyncTask<Void, Void, Boolean> {

    private final String setting;
    private final ContentResolver resolver;
    private final ResultCallback callback;

    QueryResultTask(String setting, ContentResolver resolver, ResultCallback callback) {
        this.setting = setting;
        this.resolver = resolver;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Both the resolver and the setting name were fixed in the constructor, so the task takes
        // no execute arguments.
        return SystemSettings.isSettingEnabled(resolver, setting);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // onPostExecute runs on the UI thread after doInBackground returns, and the Boolean is
        // unboxed into onResult's boolean parameter.
        callback.onResult(result);
    }
}
