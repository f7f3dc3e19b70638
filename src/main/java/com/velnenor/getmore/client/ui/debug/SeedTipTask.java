package com.velnenor.getmore.client.ui.debug;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.notification.NotificationHelper;
import com.velnenor.getmore.client.util.Logger;

/**
 * Debug task that posts the notification for one named tip from a background thread.
 */
class SeedTipTask extends AsyncTask<Void, Void, Void> {

    /**
     * Context
     */
    private final Context context;

    /**
     * Content resolver used to access the database
     */
    private final ContentResolver contentResolver;

    /**
     * The tip to post a notification for
     */
    private final String tipName;

    /**
     * Creates the task.
     *
     * @param context Context
     * @param contentResolver The resolver for finding getmore content provider
     * @param tipName The tip to post a notification for
     */
    public SeedTipTask(Context context, ContentResolver contentResolver, String tipName) {
        this.context = context;
        this.contentResolver = contentResolver;
        this.tipName = tipName;
    }

    /**
     * Posts notification for the tip.
     *
     * @param params Ignored
     */
    @Override
    protected Void doInBackground(final Void... params) {
        // Any exception from opening the database or posting the notification is only logged and
        // not rethrown. The task returns null either way.
        try (final ProviderDatabaseClient providerDatabaseClient = new ProviderDatabaseClient(contentResolver)) {
            NotificationHelper.showNotification(context, providerDatabaseClient.getDatabase(), tipName);
        } catch (Exception e) {
            Logger.logWarning("Error in DebugInbox: " + e);
        }
        return null;
    }

}
