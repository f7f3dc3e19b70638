package com.velnenor.getmore.client.ui.optOut;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

/**
 * Listener used to determine which choice the user made for the feedback dialog.
 */
class FeedbackChoiceListener
        implements OnClickListener {

    final FeedbackDialogBuilder owner;

    /**
     * Creates new FeedbackChoiceListener object
     *
     * @param owner Feedback options dialog builder.
     */
    FeedbackChoiceListener(FeedbackDialogBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int choice) {
        // This records the index of the tapped item. Only the submit button acts on it.
        owner.selectedChoice = choice;
    }
}
