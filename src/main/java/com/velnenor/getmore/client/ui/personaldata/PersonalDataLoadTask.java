/*
 * Reads the stored consent origin on a background thread and hands it to the listener on the main
 * thread. The listener is held weakly so a pending load doesn't keep a finished activity alive,
 * and the resolver is fetched up front in the constructor.
 */
package com.velnenor.getmore.client.ui.personaldata;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.ConsentOrigin;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.util.Logger;

import java.lang.ref.WeakReference;

public class PersonalDataLoadTask extends AsyncTask<Void, Void, ConsentOrigin> {
    private final ContentResolver resolver;
    private final WeakReference<ConsentStateListener> activityRef;

    public PersonalDataLoadTask(ConsentStateListener listener) {
        activityRef = new WeakReference<>(listener);
        resolver = listener.getContentResolver();
    }

    @Override
    protected ConsentOrigin doInBackground(Void... nothing) {
        // Try-with-resources closes the client on success and on failure; a database error is
        // logged and the task yields null.
        try (ProviderDatabaseClient client = new ProviderDatabaseClient(resolver)) {
            return new AppSettings(client.getDatabase()).getUserConsent();
        } catch (SQLiteException cause) {
            Logger.logWarning("PersonalDataPreferenceReader: Could not access the database: " + cause);
        }

        return null;
    }

    @Override
    protected void onPostExecute(ConsentOrigin result) {
        ConsentStateListener activity = activityRef.get();

        // Delivery is skipped if the listener was collected or destroyed while the read ran.
        if (activity != null && !activity.isDestroyed()) {
            activity.onConsentChanged(result);
        }
    }
}
