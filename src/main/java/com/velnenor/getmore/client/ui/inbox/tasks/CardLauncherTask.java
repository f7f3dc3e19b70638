package com.velnenor.getmore.client.ui.inbox.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.velnenor.getmore.client.database.FeedbackStore;
import com.velnenor.getmore.client.database.HistoryOps;
import com.velnenor.getmore.client.database.HistoryTable;
import com.velnenor.getmore.client.database.ParsedPayload;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.intelligence.template.TemplateException;
import com.velnenor.getmore.client.intelligence.template.TemplateParser;
import com.velnenor.getmore.client.ui.TipCardActivity;
import com.velnenor.getmore.client.ui.inbox.InboxCard;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.ViewTransitions;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * A task that launches the TipCard activity.
 */
public class CardLauncherTask extends AsyncTask<InboxCard, Void, CardLaunchInfo> {

    /**
     * Weak references let the activity and view be collected while the task is still running.
     */
    private final WeakReference<Activity> activityRef;
    private final Reference<View> viewRef;
    private final PackageManager packageManager;
    private final ContentResolver resolver;

    public CardLauncherTask(Activity activity, View view) {
        activityRef = new WeakReference<>(activity);
        // The resolver and package manager are taken here, so the background work never needs the
        // activity itself.
        resolver = activity.getContentResolver();
        viewRef = new WeakReference<>(view);
        packageManager = activity.getApplicationContext().getPackageManager();
    }

    /**
     * Reads the card's template data from the database and builds the launch info.
     *
     * @param inboxCards the InboxCard of the card
     * @return the launch info
     */
    protected CardLaunchInfo loadLaunchInfo(InboxCard... inboxCards) {
        // Only the first card is used. A null card yields null, and the launch is then skipped.
        InboxCard inboxCard = inboxCards[0];
        if (inboxCard == null) {
            return null;
        } else {
            Bundle parsedTemplate = null;
            boolean dismissible = false;
            // The message name is the key into the message table and the feedback table.
            String messageName = inboxCard.messageName;
            String conditionData = inboxCard.conditionData;
            long id = inboxCard.inboxId;
            try (ProviderDatabaseClient databaseClient = new ProviderDatabaseClient(resolver);) {
                try (Cursor resource =
                             databaseClient.getDatabase()
                                     .getMessageTable().queryByName(messageName, new String[]{"data"})) {

                    HistoryTable tableHistory = databaseClient.getDatabase().getHistoryTable();
                    // Only the first matching row is read. Without a row, the extras stay null,
                    // but feedback is still checked.
                    if (resource.moveToNext()) {
                        final int columnIndex = resource.getColumnIndexOrThrow("data");
                        try {
                            TemplateParser parser = new TemplateParser(packageManager);
                            ParsedPayload parsedPayload =
                                    ParsedPayload.parse(resource.getBlob(columnIndex),
                                            parser, conditionData);
                            // An extension payload takes precedence over the intelligence payload.
                            if (parsedPayload.extension != null) {
                                parsedTemplate = parsedPayload.extension.toBundle();
                            } else {
                                parsedTemplate = parsedPayload.intelligence.toBundle();
                            }
                            // History state is updated only after the payload parsed successfully.
                            HistoryOps.setState(tableHistory, id);
                        } catch (TemplateException | IOException e) {
                            // A parse failure still launches the card, only without extras.
                            Logger.logError("CardLauncherTask: " + e);
                        }
                    }
                    // User should be able to dismiss the card
                    // if feedback has been recorded for the card
                    dismissible = FeedbackStore.hasFeedback(
                            databaseClient.getDatabase().getUserTable(), messageName);
                }
            } catch (SQLiteException e) {
                Logger.logWarning("CardLauncherTask: Could not access the database: " + e);
            }
            // Also reached after a database error, with null extras and dismissible false.
            return new CardLaunchInfo(parsedTemplate, messageName, dismissible);
        }
    }

    /**
     * Launches the card if the activity and the view are still available.
     *
     * @param cardLaunchInfo the info needed to launch the card
     */
    protected void launchCard(CardLaunchInfo cardLaunchInfo) {
        Activity activity = activityRef.get();
        View view = viewRef.get();
        // Runs on the main thread after loading. The activity or view may have gone away in the
        // meantime.
        if (activity != null && !activity.isDestroyed() && cardLaunchInfo != null && view != null) {
            Bundle options = TipCardActivity.createExtras(true, false,
                    cardLaunchInfo.dismissible);
            Intent intent = TipCardActivity.createIntent(activity.getApplicationContext(),
                    cardLaunchInfo.cardId, cardLaunchInfo.extras, options, false);
            Bundle transitionOptions =
                    ViewTransitions.makeTransitionOptions(activity, view);
            activity.startActivityForResult(intent, 0, transitionOptions);
        }
    }

    /**
     * Loads the launch info for the given card in the background.
     *
     * @param params the InboxCard of the card to launch
     * @return the info needed to launch the card
     */
    @Override
    protected CardLaunchInfo doInBackground(InboxCard... params) {
        return loadLaunchInfo(params);
    }

    /**
     * Launches the card with the loaded info.
     *
     * @param result the info needed to launch the card
     */
    @Override
    protected void onPostExecute(CardLaunchInfo result) {
        launchCard(result);
    }
}
