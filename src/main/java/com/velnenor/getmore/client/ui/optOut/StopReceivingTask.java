/*
 * Background job that records the stop-receiving choice for one event name and logs it. The
 * negative button (Keep) raises that event's opt-in count and logs KEEP_IT. The positive button
 * (Stop) writes an opt-out value for the name and logs STOP_SHOWING. Any other code does nothing.
 */
package com.velnenor.getmore.client.ui.optOut;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;

import com.velnenor.getmore.client.analytics.OptOutTipAction;
import com.velnenor.getmore.client.analytics.UserEvents;
import com.velnenor.getmore.client.database.NotificationStats;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.util.Logger;

class StopReceivingTask implements Runnable {

    private final ContentResolver resolver;

    /**
     * Holds a DialogInterface button code; only BUTTON_NEGATIVE and BUTTON_POSITIVE cause any
     * action.
     */
    private final int choice;

    /**
     * The event name is the key for both database writes and the analytics events. When the intent
     * is built by OptOutActivity.createIntent, it is non-empty.
     */
    private final String name;

    public StopReceivingTask(Context context, int choice, String name) {
        resolver = context.getContentResolver();
        this.choice = choice;
        this.name = name;
    }

    @Override
    public void run() {
        switch (choice) {
            case (DialogInterface.BUTTON_NEGATIVE):
                try (ProviderDatabaseClient dbClient = new ProviderDatabaseClient(resolver)) {
                    // The count is stored in the user table under this event name.
                    NotificationStats.incrementOptIns(dbClient.getDatabase().getUserTable(), name);
                } catch (SQLiteException ex) {
                    // A failed write is only logged, and the KEEP_IT event below is still sent.
                    Logger.logWarning("RunnableOptOutTask: Could not access the database: " + ex);
                }
                // log keep it to opt out tip analytics
                UserEvents.logOptOutTipAction(OptOutTipAction.KEEP_IT, name);
                break;
            case (DialogInterface.BUTTON_POSITIVE):
                // "Stop" stores the opt-out mark under "message" for this event name. Analytics
                // are logged even if that write fails.
                try (ProviderDatabaseClient dbClient = new ProviderDatabaseClient(resolver)) {
                    // The argument order is a table key, the event name, and the same opt-out
                    // value passed twice.
                    dbClient.getDatabase().getUserTable().putValue("message", name,
                            "notification_opt_out", "notification_opt_out");
                } catch (SQLiteException ex) {
                    Logger.logWarning("RunnableOptOutTask: Could not access the database: " + ex);
                }
                // log stop receiving to opt out tip analytics
                UserEvents.logOptOutTipAction(OptOutTipAction.STOP_SHOWING, name);
                break;

            // Unmatched codes neither touch the database nor log analytics.
            default:
                break;
        }
    }
}
