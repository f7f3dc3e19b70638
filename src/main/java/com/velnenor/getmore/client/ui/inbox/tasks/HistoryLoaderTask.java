/*
 * Reads the history table joined with message data on a background thread, collapses the rows to
 * one InboxCard per message name, and hands the list to the listener on the main thread. The
 * listener is held only weakly. Both the background phase and onPostExecute skip their work when
 * it has been collected or destroyed. createInboxItem builds one card from the cursor's current
 * row and is static, needing only the cursor and a context.
 */
package com.velnenor.getmore.client.ui.inbox.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.velnenor.getmore.client.database.ParsedPayload;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.intelligence.template.TemplateException;
import com.velnenor.getmore.client.intelligence.template.TemplateParser;
import com.velnenor.getmore.client.ui.inbox.InboxCard;
import com.velnenor.getmore.client.util.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Asynchronously fetch history entries from the database and convert them to {@link InboxCard}s.
 */
public class HistoryLoaderTask extends AsyncTask<Void, Void, ArrayList<InboxCard>> {

    /**
     * Weak, so a pending task does not keep a finished activity reachable; a cleared or destroyed
     * listener makes both phases bail out.
     */
    private final WeakReference<HistoryListener> activityRef;
    private final ContentResolver resolver;
    private final Context appContext;

    /**
     * Constructor.
     *
     * @param listener The activity to send the history to when loading has completed.
     */
    public HistoryLoaderTask(HistoryListener listener) {
        this.activityRef = new WeakReference<>(listener);
        // Captured on the constructing thread so doInBackground can query and build cards without
        // calling into the listener.
        this.resolver = listener.getContentResolver();
        this.appContext = listener.getApplicationContext();
    }

    @Override
    protected ArrayList<InboxCard> doInBackground(Void... params) {
        final HistoryListener activity = activityRef.get();
        // The null result reaches no one, because onPostExecute repeats the same check and returns
        // early.
        if (activity == null || activity.isDestroyed()) {
            return null;
        }
        // Try-with-resources closes the cursor and then the client before the list is returned,
        // including on exceptions.
        try (ProviderDatabaseClient dbClient = new ProviderDatabaseClient(resolver)) {
            try (Cursor c = dbClient.getDatabase().getHistoryTable().queryJoined(new String[]{"timestamp",
                    "message_name", "image_name",
                    "message_condition_state_data", "title",
                    "state", "M.name",
                    "M.data"}, null, null)) {

                // Keep only the first item per key
                LinkedHashMap<String, InboxCard> items = new LinkedHashMap<>();
                // Cancellation or destruction stops the scan early; per AsyncTask, a cancelled
                // task's result goes to onCancelled instead of onPostExecute.
                while (c.moveToNext() && !isCancelled() && !activity.isDestroyed()) {
                    final InboxCard item = createInboxItem(c, appContext);
                    // The map keeps query order, so the first row for each message wins and later
                    // rows for it are dropped.
                    if (!items.containsKey(item.messageName)) {
                        items.put(item.messageName, item);
                    }
                }
                // Values come out in insertion order, so rows A, B, A produce cards [A, B], with A
                // built from its first row.
                return new ArrayList<>(items.values());
            }
        } catch (SQLiteException e) {
            Logger.logWarning("HistoryLoaderTask: Could not access the database: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<InboxCard> items) {
        final HistoryListener activity = activityRef.get();
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        // items is null when the database could not be read, so the listener must accept null.
        activity.onHistoryLoaded(items);
    }

    /**
     * Reads the current row only, so the caller positions the cursor first; every listed column
     * must exist or getColumnIndexOrThrow throws.
     */
    public static InboxCard createInboxItem(Cursor c, Context appContext) {
        final int timestampIndex = c.getColumnIndexOrThrow("timestamp");
        final int messageIndex = c.getColumnIndexOrThrow("message_name");
        final int imageIndex = c.getColumnIndexOrThrow("image_name");
        final int conditionIndex = c.getColumnIndexOrThrow("message_condition_state_data");
        final int titleIndex = c.getColumnIndexOrThrow("title");
        final int stateIndex = c.getColumnIndexOrThrow("state");

        // A null name marks the card unavailable; its stored title is then used without parsing
        // the data blob.
        final boolean available = !c.isNull(c.getColumnIndexOrThrow("name"));

        final String conditionName = c.getString(conditionIndex);
        String conditionTitle = c.getString(titleIndex);
        if (available) {
            try {
                final ParsedPayload payload = ParsedPayload.parse(
                        c.getBlob(c.getColumnIndexOrThrow("data")),
                        new TemplateParser(appContext.getPackageManager()), conditionName);
                // A parsed intelligence section overrides the stored title. A parse failure is
                // only logged and leaves the stored title.
                conditionTitle = payload.intelligence != null ?
                        payload.intelligence.title : conditionTitle;
            } catch (IOException | TemplateException e) {
                Logger.logError("Inbox creation: " + e);
            }
        }
        // Only a state of exactly 1 counts as true; 0 or any other value gives false.
        return new InboxCard(c.getLong(timestampIndex), c.getString(messageIndex),
                c.getString(imageIndex), conditionName, conditionTitle,
                c.getInt(stateIndex) == 1, available, appContext);
    }
}
