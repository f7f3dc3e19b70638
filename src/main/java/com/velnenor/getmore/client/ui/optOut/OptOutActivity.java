package com.velnenor.getmore.client.ui.optOut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.velnenor.getmore.client.analytics.UserEvents;

/**
 * Activity displaying an opt out dialog.
 */
public class OptOutActivity extends Activity implements OptOutCallbacks {
    /**
     * Creates and fills a dialog builder according to the input argument.
     * @param mode representing the intent: to start the stop receiving or
     *             feedback dialog.
     * @return AlertDialog.Builder object.
     */
    private AlertDialog.Builder buildDialog(OptOutMode mode) {
        // The STOP_RECEIVING and FEEDBACK builders fill this builder and return it. Any other mode
        // gets back this builder without content.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog);

        switch (mode) {
            case STOP_RECEIVING:
                Intent i = getIntent();
                String name = i.getStringExtra(OptOutMode.NAME);
                String title = i.getStringExtra(OptOutMode.TITLE);
                builder = new StopReceivingDialogBuilder(this, this, name, title)
                        .populate(builder);
                break;
            case FEEDBACK:
                builder = new FeedbackDialogBuilder(this, this).populate(builder);
                break;
            default:
                break;
        }

        return builder;
    }

    /**
     * Creates an intent for the given OptOutMode without event name and title.
     * @param context
     * @param mode - dialog to show.
     * @return Intent
     */
    public static Intent createIntent(Context context, OptOutMode mode) {
        return createIntent(context, mode, null, null);
    }

    /**
     * Creates intent with an optout mode, an event name and an event title.
     * @param context
     * @param mode - dialog to show.
     * @param name - event name.
     * @param title - event title.
     * @return Intent
     */
    public static Intent createIntent(Context context, OptOutMode mode,
            String name, String title) {

        Intent intent = new Intent(context, OptOutActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed when the given context is not an activity, for example
        // a service or the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Switch by OptOutMode
        switch (mode) {
            case STOP_RECEIVING:
                // An empty or null name puts no mode extra on the intent, so onCreate falls back
                // to the feedback dialog.
                if (!TextUtils.isEmpty(name)) {
                    intent.putExtra(OptOutMode.STOP_RECEIVING_MODE_KEY,
                            OptOutMode.STOP_RECEIVING.ordinal());
                    intent.putExtra(OptOutMode.NAME, name);

                    // Use name if title doesn't exist
                    if (title == null) {
                        title = name;
                    }

                    intent.putExtra(OptOutMode.TITLE, title);
                    // log opt out tip dialog was seen
                    UserEvents.logOptOutTipView(name);
                }
                break;
            case FEEDBACK:
                intent.putExtra(OptOutMode.STOP_RECEIVING_MODE_KEY,
                        OptOutMode.FEEDBACK.ordinal());
                // log opt out feedback dialog was seen
                UserEvents.logOptOutView();
                break;
            default:
                break;
        }

        return intent;
    }

    @Override
    public void onOptOutDone() {
        finish();
    }

    @Override
    public void runInBackground(Runnable runnable) {
        // AsyncTask.execute runs the runnable on the serial background executor, so submitted
        // tasks run one after another.
        AsyncTask.execute(runnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing intent or missing extra defaults to FEEDBACK.
        int modeIndex = OptOutMode.FEEDBACK.ordinal();
        if (intent != null) {
            modeIndex = intent.getIntExtra(OptOutMode.STOP_RECEIVING_MODE_KEY, modeIndex);
        }

        // The mode is carried as an ordinal, so the order of the OptOutMode constants defines what
        // each stored int means. A value outside the range throws here.
        OptOutMode mode = OptOutMode.values()[modeIndex];
        AlertDialog dialog = buildDialog(mode).show();
        // The dialog stays open when the user touches outside it. It closes only through a button.
        dialog.setCanceledOnTouchOutside(false);
    }

}
