/*
 * Turns one named setting on or off on a background thread. The key and the direction are fixed at
 * construction, while the Context arrives as the first argument to execute.
 */
package com.velnenor.getmore.client.ui;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.getmore.client.util.SystemSettings;

/**
 * Enables or disables a setting in a background thread.
 */
class FlagUpdateTask extends AsyncTask<Context, Void, Void> {

    private final String key;
    private final boolean enabled;

    FlagUpdateTask(String key, boolean enabled) {
        this.key = key;
        this.enabled = enabled;
    }

    @Override
    protected Void doInBackground(Context... params) {

        // Only params[0] is read, so execute must be given at least one Context.
        if (enabled) {
            SystemSettings.enableSetting(params[0], key);
        } else {
            SystemSettings.disableSetting(params[0], key);
        }

        return null;
    }
}
