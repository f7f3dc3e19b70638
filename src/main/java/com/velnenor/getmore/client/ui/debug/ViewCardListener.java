/*
 * Click handler for the view-card button in the card options dialog. It cancels the dialog and
 * asks the activity to open the card by its message name.
 */
package com.velnenor.getmore.client.ui.debug;

import android.app.Dialog;
import android.view.View;

import com.velnenor.getmore.client.ui.inbox.InboxCard;

class ViewCardListener implements View.OnClickListener {

    final DebugInboxActivity activity;
    final Dialog dialog;
    final InboxCard card;

    ViewCardListener(DebugInboxActivity activity, Dialog dialog, InboxCard card) {
        this.activity = activity;
        this.dialog = dialog;
        this.card = card;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
        // openCard starts its own OpenTipCardTask without a source view.
        activity.openCard(card.messageName);
    }
}
