package com.velnenor.getmore.client.util;

import android.content.ContentResolver;

import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;

/**
 * Helper to load database and to ensure the state is good.
 *
 */
class StateLoader {

    /**
     * Loads the state to ensure it is in proper state. Should only be called in a background thread.
     * @param contentResolver Content resolver used to access the database.
     * @return The loaded settings.
     */
    public static AppSettings loadState(ContentResolver contentResolver) {
        // On the main thread this only logs, and loading still continues.
        ThreadUtils.assertOnBackgroundThread();

        // try-with-resources closes the client before the settings are returned, even if building
        // them throws.
        try (ProviderDatabaseClient databaseClient = new ProviderDatabaseClient(contentResolver)) {
            return new AppSettings(databaseClient.getDatabase());
        }
    }
}
