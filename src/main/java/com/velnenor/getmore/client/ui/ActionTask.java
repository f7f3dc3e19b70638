package com.velnenor.getmore.client.ui;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.getmore.client.intelligence.action.ActionRunner;

/**
 * Runs an action in a background thread.
 */
class ActionTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final String actionId;
    private final String payload;

    ActionTask(Context context, String actionId, String payload) {
        this.context = context;
        this.actionId = actionId;
        this.payload = payload;
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            // ActionRunner.run can block, so it runs here, off the main thread. If it is
            // interrupted, the task ends quietly and the caller gets no result or error.
            ActionRunner.run(context, actionId, payload);
        } catch (InterruptedException e) {
            // Ignored
        }

        return null;
    }
}
