package com.velnenor.getmore.client.ui.optOut;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

import com.velnenor.getmore.client.R;

/**
 * Populates a {@link AlertDialog} used for collecting feedback.
 */
class FeedbackDialogBuilder {

    final Context context;

    final OptOutCallbacks callbacks;

    /**
     * This starts at 0 to match the item that populate checks first, so submitting without a tap
     * sends choice 0.
     */
    int selectedChoice;

    /**
     * Creates new FeedbackDialogBuilder object,
     * fills a dialog showing feedback options.
     *
     * @param context Context for the activity.
     * @param callbacks Opt out callbacks.
     */
    public FeedbackDialogBuilder(Context context, OptOutCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /**
     * Creates submit clicking listener and returns it.
     *
     * @return OnClickListener implementation.
     */
    private OnClickListener createSubmitListener() {
        return new FeedbackSubmitListener(this);
    }

    /**
     * Fills a dialog given as input.
     *
     * @param builder
     *            representing the dialog to be filled
     * @return final dialog builder
     */
    public AlertDialog.Builder populate(AlertDialog.Builder builder) {
        // Feedback choices
        CharSequence[] options = new CharSequence[] {
                context.getString(R.string.optout_feedback_choice_one),
                context.getString(R.string.optout_feedback_choice_two),
                context.getString(R.string.optout_feedback_choice_three)
        };

        builder.setTitle(R.string.optout_feedback_title);
        // The option order defines the choice indices 0, 1 and 2 that FeedbackSubmitTask switches
        // on, and item 0 starts out checked.
        builder.setSingleChoiceItems(options, 0,
                new FeedbackChoiceListener(this));
        builder.setIcon(R.drawable.launcher);
        builder.setPositiveButton(R.string.optout_feedback_submit,
                createSubmitListener()).create();

        return builder;
    }

}
