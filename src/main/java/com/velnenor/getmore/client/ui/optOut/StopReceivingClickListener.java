/*
 * Handles both buttons of the stop-receiving dialog. Keep or Stop each shows a centered toast and
 * queues a StopReceivingTask with the same button code. Every click, including any other button,
 * ends by finishing the opt-out activity.
 */
package com.velnenor.getmore.client.ui.optOut;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.Gravity;
import android.widget.Toast;

import com.velnenor.getmore.client.R;

/**
 * Listener used to determine which the user action is for a stop receiving
 * dialog builder buttons.
 */
class StopReceivingClickListener
        implements OnClickListener {

    final StopReceivingDialogBuilder owner;

    final String name;

    StopReceivingClickListener(StopReceivingDialogBuilder owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public void onClick(DialogInterface dialog, int action) {
        // 0 marks an unmatched button, so any code other than these two skips both the toast and
        // the background task.
        int messageId = 0;
        switch (action) {
            case (DialogInterface.BUTTON_NEGATIVE):
                messageId = (R.string.optout_tip_keep_it_text);
                break;
            case (DialogInterface.BUTTON_POSITIVE):
                messageId = R.string.optout_tip_stopped_text;
                break;
            default:
                break;
        }
        if (messageId != 0) {
            showMessage(messageId);
            // The raw button code is passed on, and StopReceivingTask switches on the same two
            // constants.
            StopReceivingTask task = new StopReceivingTask(owner.context, action, name);
            owner.callbacks.runInBackground(task);
        }

        // This runs for every button, so the dialog always closes the activity.
        owner.callbacks.onOptOutDone();
    }

    /**
     * Show a toast message.
     *
     * @param resourceId ID of the string to show.
     */
    private void showMessage(int resourceId) {
        // owner.context is the activity, so the toast is created on the main thread during the
        // click.
        Toast toast = Toast.makeText(owner.context, resourceId,
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }
}
