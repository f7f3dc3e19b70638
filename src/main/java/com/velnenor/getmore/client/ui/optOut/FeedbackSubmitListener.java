/*
 * Submit-button handler that starts the feedback write for the selected option and then closes the
 * opt-out screen.
 */
package com.velnenor.getmore.client.ui.optOut;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

/**
 * Listener for the feedback submit button.
 */
class FeedbackSubmitListener implements OnClickListener {

    final FeedbackDialogBuilder owner;

    FeedbackSubmitListener(FeedbackDialogBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // selectedChoice starts at 0, matching the preselected first item, so submitting without
        // tapping an option sends 0.
        FeedbackSubmitTask task = new FeedbackSubmitTask(owner.context, owner.selectedChoice);
        // The work is queued before onOptOutDone so the activity can finish while the task runs.
        owner.callbacks.runInBackground(task);
        owner.callbacks.onOptOutDone();
    }
}
