/*
 * Click handler for the script button in the card options dialog. It closes that dialog, then
 * shows the card's tag text in a scrollable AlertDialog built on the activity.
 */
package com.velnenor.getmore.client.ui.debug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.getmore.client.ui.inbox.InboxCard;

class ShowTextListener implements View.OnClickListener {

    final DebugInboxActivity activity;
    final Dialog dialog;
    final InboxCard card;

    ShowTextListener(DebugInboxActivity activity, Dialog dialog, InboxCard card) {
        this.activity = activity;
        this.dialog = dialog;
        this.card = card;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        TextView text = new TextView(activity);
        // The cast relies on onItemLongClick, which builds the options dialog only for
        // DebugInboxItem cards.
        text.setText(((DebugInboxItem) card).tag);
        text.setGravity(Gravity.START);

        // Wrapping the text in a ScrollView lets long text scroll inside the dialog.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(text);

        builder.setView(scrollView);
        builder.show();
    }
}
