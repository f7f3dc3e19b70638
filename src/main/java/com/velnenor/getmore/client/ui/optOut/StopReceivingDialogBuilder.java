package com.velnenor.getmore.client.ui.optOut;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

import com.velnenor.getmore.client.R;

import java.util.ArrayList;

/**
 * Populates a {@link AlertDialog} used for stop receiving
 */
class StopReceivingDialogBuilder {

    final Context context;

    final OptOutCallbacks callbacks;

    private final String name;

    private final String title;

    /**
     * Suffixes are tried in list order, and at most one is removed.
     */
    private final ArrayList<String> suffixes = new ArrayList<String>();

    /**
     * Creates new StopReceivingDialogBuilder object for the given event.
     *
     * @param context Context for the activity.
     * @param callbacks Opt out callbacks.
     * @param name Event name.
     * @param title Event title.
     */
    public StopReceivingDialogBuilder(Context context, OptOutCallbacks callbacks, String name,
            String title) {
        this.context = context;
        this.callbacks = callbacks;
        this.name = name;
        this.title = title;

        // Only one suffix is stripped. "Why?" becomes "Why", and "Hi?!" becomes "Hi?" because "?"
        // does not end it and "!" does.
        suffixes.add("?");
        suffixes.add("!");
    }

    /**
     * Creates click listener, which will be used for the stop receiving
     * dialog buttons.
     *
     * @return OnClickListener.
     */
    private OnClickListener createClickListener(String name) {
        return new StopReceivingClickListener(this, name);
    }

    /**
     * Strips off the defined suffixes from the given text
     *
     * @param text Text, where a suffix is to be stripped.
     * @return Text without a defined suffix.
     */
    private String stripSuffix(String text) {
        String strippedTitle = text;

        // The text must not be null. The activity always supplies at least the name as the title,
        // which TextUtils.isEmpty has ruled out.
        for (String suffix : suffixes) {
            if (strippedTitle.endsWith(suffix)) {
                // Each suffix is one character that ends the text, so lastIndexOf returns length -
                // 1 and exactly that character is cut.
                strippedTitle = strippedTitle.substring(0,
                        strippedTitle.lastIndexOf(suffix));
                break;
            }
        }

        return strippedTitle;
    }

    /**
     * Fills a dialog given as input.
     *
     * @param builder
     *            representing the dialog to be filled
     * @return final dialog builder
     */
    public AlertDialog.Builder populate(AlertDialog.Builder builder) {
        // One listener serves both buttons and tells them apart by the button id passed to
        // onClick.
        OnClickListener listener = createClickListener(name);
        String formattedTitle = stripSuffix(title);

        builder.setMessage(
                context.getString(R.string.optout_tip_message, formattedTitle))
                .setNegativeButton(R.string.optout_tip_negative_button, listener)
                .setPositiveButton(R.string.optout_tip_positive_button, listener).create();

        return builder;
    }
}
