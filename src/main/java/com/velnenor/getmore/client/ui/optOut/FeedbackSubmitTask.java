/*
 * Background job that saves the chosen feedback option and logs it. Choice 0 resets the
 * notification reject count and logs LIKE. Choice 1 only logs NOT_RELEVANT. Choice 2 turns
 * notifications off, reschedules sync jobs and logs OPT_OUT. Any other value changes nothing and
 * logs LIKE.
 */
package com.velnenor.getmore.client.ui.optOut;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.velnenor.getmore.client.analytics.OptOutFeedback;
import com.velnenor.getmore.client.analytics.UserEvents;
import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.service.SyncTasks;
import com.velnenor.getmore.client.util.Logger;

class FeedbackSubmitTask implements Runnable {

    private final ContentResolver resolver;

    private final Context context;

    private final int choice;

    public FeedbackSubmitTask(Context context, int choice) {
        resolver = context.getContentResolver();
        this.context = context;
        this.choice = choice;
    }

    @Override
    public void run() {
        // LIKE is the default, so choice 0 and any unmatched value both log it.
        OptOutFeedback feedback = OptOutFeedback.LIKE;

        switch (choice) {
            case (0):
                try (ProviderDatabaseClient dbClient = new ProviderDatabaseClient(resolver)) {
                    AppSettings appSettings = new AppSettings(dbClient.getDatabase());
                    // Setting this to 0 clears the rejects counted so far while notifications stay
                    // enabled.
                    appSettings.setNotificationRejects(0);
                } catch (SQLiteException ex) {
                    Logger.logWarning("RunnableUserActionTask: Could not access the database: " + ex);
                }
                break;
            case (1):
                feedback = OptOutFeedback.NOT_RELEVANT;
                break;
            case (2):
                // A database failure is logged and does not stop the feedback event from being
                // recorded below.
                try (ProviderDatabaseClient dbClient = new ProviderDatabaseClient(resolver)) {
                    AppSettings appSettings = new AppSettings(dbClient.getDatabase());
                    appSettings.setNotificationsEnabled(false);
                } catch (SQLiteException ex) {
                    Logger.logWarning("RunnableUserActionTask: Could not access the database: " + ex);
                } finally {
                    // This runs in finally, so jobs are rescheduled even when the settings write
                    // fails.
                    SyncTasks.rescheduleJobs(context);
                }
                feedback = OptOutFeedback.OPT_OUT;

            // Case 2 has no break and falls into default, which only breaks, so OPT_OUT is kept.
            default:
                break;
        }

        // log the feedback
        UserEvents.logOptOutFeedback(feedback);
    }
}
