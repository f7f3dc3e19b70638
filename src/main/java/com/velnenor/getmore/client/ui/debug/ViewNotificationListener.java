/*
 * On a click, hands the card's message name to a new SeedTipTask and closes the options dialog it
 * was built for.
 */
package com.velnenor.getmore.client.ui.debug;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.view.View;

import com.velnenor.getmore.client.ui.inbox.InboxCard;

/**
 * This listener runs SeedTipTask for the card's message name and then closes the options dialog.
 */
class ViewNotificationListener implements View.OnClickListener {

    /**
     * Fixed at construction. The dialog is the one this click closes, and the card supplies the
     * message name.
     */
    final DebugInboxActivity activity;
    final InboxCard card;
    final Dialog dialog;

    ViewNotificationListener(DebugInboxActivity activity, InboxCard card, Dialog dialog) {
        this.activity = activity;
        this.card = card;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        // The application context is used for the task, so the task does not hold on to this
        // activity.
        Context context = activity.getApplicationContext();
        ContentResolver resolver = activity.getContentResolver();

        // A new task is made per click, so repeated taps start separate tasks.
        new SeedTipTask(context, resolver, card.messageName).execute();
        // Cancelling right away means the dialog closes without waiting for the task to finish.
        dialog.cancel();
    }
}
