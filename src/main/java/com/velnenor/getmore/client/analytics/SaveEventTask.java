/*
 * Runs on a pool thread to enrich one queued event and write it to the data-platform table through
 * a content-provider database client. It writes only when the app settings have data-platform
 * upload turned on. In that case it adds android_id for consented users or non-"user" builds, and
 * adds an upper-case country code when one is available. It reads AnalyticsCore.appContext, so it
 * depends on init having run.
 */
package com.velnenor.getmore.client.analytics;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.provider.Settings;

import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.DataPlatformReader;
import com.velnenor.getmore.client.database.DatabaseHelper;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.util.Logger;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class SaveEventTask implements Runnable {

    final JSONObject event;
    final long timestamp;

    SaveEventTask(JSONObject event, long timestamp) {
        this.event = event;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        final ContentResolver contentResolver = AnalyticsCore.appContext.getContentResolver();
        try {
            // try-with-resources closes the database client even when the write throws.
            try (ProviderDatabaseClient databaseClient = new ProviderDatabaseClient(contentResolver)) {
                DatabaseHelper database = databaseClient.getDatabase();
                AppSettings appSettings = new AppSettings(database);
                boolean needsAckToUpload = appSettings.isDataplatformDoUpload();
                // When upload is off, the event is discarded rather than stored for later.
                if (needsAckToUpload) {
                    // On a "user" build without consent, android_id is left out; on any other
                    // build type it is added whatever the consent state.
                    if (appSettings.getUserConsent().isConsented() || !"user".equals(Build.TYPE)) {
                        // send android_id for non-user builds and for fully consented users
                        event.put("android_id", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID));
                    }
                    String countryCode = AnalyticsCore.getCountryCode(AnalyticsCore.appContext);
                    if (countryCode != null) {
                        event.put("country_code", countryCode);
                    }
                    // Stored under the same epoch-millisecond timestamp that was formatted into
                    // timestamp_event.
                    DataPlatformReader.writePayload(database.getDataPlatformTable(), timestamp, event);
                }
            }
        } catch (SQLiteException | UnsupportedEncodingException | JSONException e) {
            // the database client is already closed when logging
            Logger.logVerbose("Error while trying to save event: " + e);
        }
    }
}
