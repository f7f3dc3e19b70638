/*
 * Runs ActionRunner.run on an AsyncTask background thread so a card's action stays off the UI
 * thread. The context, message name and script are captured at construction and passed through
 * unchanged.
 */
package com.velnenor.getmore.client.ui;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.getmore.client.intelligence.action.ActionRunner;

/**
 * Runs an action in a background thread.
 */
class ActionTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final String messageName;
    private final String script;

    ActionTask(Context context, String messageName, String script) {
        this.context = context;
        this.messageName = messageName;
        this.script = script;
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            // An InterruptedException ends the run quietly, and the task returns null either way.
            ActionRunner.run(context, messageName, script);
        } catch (InterruptedException e) {
            // Ignored
        }

        return null;
    }
}
