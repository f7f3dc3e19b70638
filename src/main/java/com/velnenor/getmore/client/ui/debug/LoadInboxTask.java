/*
 * Loads tip messages from the message table on a background thread and turns each one into a
 * DebugInboxItem for DebugInboxActivity. The constructor holds the activity weakly and shows the
 * supplied progress dialog. doInBackground queries the rows and parses each payload with an
 * InboxResolver that leaves templates unrendered. It then builds cards that carry each row's
 * condition and condition reason. onPostExecute dismisses the dialog and passes a non-empty list
 * to the activity only while it is still alive.
 */
package com.velnenor.getmore.client.ui.debug;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.database.ParsedPayload;
import com.velnenor.getmore.client.database.Prompt;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.intelligence.template.TemplateException;
import com.velnenor.getmore.client.util.Logger;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class LoadInboxTask extends AsyncTask<Void, Void, List> {

    /**
     * Weak reference to the activity that shows the cards
     */
    private final Reference<DebugInboxActivity> activityRef;

    /**
     * Context
     */
    private final Context context;

    /**
     * Content resolver used to access the database
     */
    private final ContentResolver contentResolver;

    /**
     * Progress dialog
     */
    private final ProgressDialog progressDialog;

    /**
     * Creates the task and shows the progress dialog.
     *
     * @param activity The parent activity
     * @param dialog The progress dialog to show while loading
     */
    public LoadInboxTask(
            final DebugInboxActivity activity, final ProgressDialog dialog) {
        // The weak reference lets the activity be destroyed while the query runs; onPostExecute
        // checks it before touching any views.
        activityRef = new WeakReference<>(activity);
        context = activity.getApplicationContext();
        contentResolver = activity.getContentResolver();
        progressDialog = dialog;
        // Creating the task shows the dialog right away, and onPostExecute dismisses it.
        progressDialog.setTitle(context.getResources().getString(R.string.text_progress_loading));
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    /**
     * Retrieves the inbox cards from the database. Creates a {@link DebugInboxItem} instance for
     * each card and returns the collection.
     * @param params Ignored
     * @return Collection of the cards
     */
    @Override
    protected List doInBackground(final Void... params) {
        final List<DebugInboxItem> cards;
        try (final ProviderDatabaseClient providerDatabaseClient = new ProviderDatabaseClient(contentResolver)) {
            final String[] projection = {
                  "name", "data",
                    "condition", "condition_reason"
            };
            // Only rows with type "tip" (bound to the ?), a non-null payload and no target are
            // loaded.
            final String selection = "type=? AND data IS NOT NULL AND target IS NULL";
            try (final Cursor c = providerDatabaseClient.getDatabase().getMessageTable().query(projection, selection,
                    new String[]{"tip"})) {
                final int nameColumnIndex = c.getColumnIndexOrThrow("name");
                final int dataColumnIndex = c.getColumnIndexOrThrow("data");
                final int conditionColumnIndex = c.getColumnIndexOrThrow("condition");
                final int conditionReasonColumnIndex = c.getColumnIndexOrThrow("condition_reason");
                cards = new ArrayList<>(c.getColumnCount());
                long now = System.currentTimeMillis();
                int offset = 0;
                while (c.moveToNext()) {
                    final String messageName = c.getString(nameColumnIndex);
                    final String reason = c.getString(conditionReasonColumnIndex);
                    final String condition = c.getString(conditionColumnIndex);
                    try {
                        String image = null;
                        // Because InboxResolver returns templates unchanged, titles show the
                        // unrendered template text.
                        final ParsedPayload payload = ParsedPayload.parse(c.getBlob(dataColumnIndex),
                                new InboxResolver(this, context.getPackageManager()), null);
                        // A payload without an intelligence prompt cannot make a card, so that row
                        // is skipped silently.
                        if (payload.intelligence == null) {
                            continue;
                        }
                        final Prompt prompt = payload.intelligence;
                        // An extension image takes precedence over the prompt's own image.
                        if (payload.extension != null) {
                            image = payload.extension.getImage();
                        } else {
                            image = prompt.image;
                        }
                        // Each card id is unique and decreases in cursor order: with now = 1000,
                        // the first three cards get 1000, 999 and 998.
                        cards.add(new DebugInboxItem(now + offset--, messageName, image, null,
                                prompt.title, false, true, context, reason, condition));
                    } catch (final IOException | TemplateException exception) {
                        Logger.logWarning("Error in DebugInbox: " + exception);
                    }
                }
            }
        }
        return cards;
    }

    /**
     * Hands over the resulting cards to the activity so that they can be displayed.
     *
     * @param tips The cards to show
     */
    @Override
    protected void onPostExecute(final List tips) {
        // The dialog is dismissed before the checks, so it closes even when the activity is gone
        // or no cards were found.
        progressDialog.dismiss();
        final DebugInboxActivity activity = activityRef.get();
        // An empty result leaves the activity's current display untouched.
        if (!isCancelled() && activity != null && !activity.isDestroyed() && tips != null
                && !tips.isEmpty()) {
            activity.showCards(tips);
        }
    }

}
