/*
 * Acquires a client for the app's content provider and hands out its DatabaseHelper. This works
 * only when the provider runs in the same process, because getLocalContentProvider returns null
 * otherwise. Meant for try-with-resources: getDatabase throws once close has released the client,
 * and close can be called repeatedly.
 */
package com.velnenor.getmore.client.database;

import android.content.ContentProviderClient;
import android.content.ContentResolver;

public class ProviderDatabaseClient implements AutoCloseable {

    /**
     * Null after close, or when no provider answers the URI; getDatabase then throws.
     */
    private ContentProviderClient providerClient;

    public ProviderDatabaseClient(ContentResolver client) {
        providerClient = client.acquireContentProviderClient(Provider.MANAGE_CONTENT_URI);
    }

    public DatabaseHelper getDatabase() {
        if (providerClient == null) {
            throw new IllegalStateException("Cannot call getDatabase() after close()");
        }

        Provider provider = (Provider) providerClient.getLocalContentProvider();
        if (provider == null) {
            throw new IllegalStateException("Cannot return database when provider is null");
        }

        DatabaseHelper dbHelper = provider.getDbHelper();
        if (dbHelper == null) {
            throw new IllegalStateException("Must not return null database");
        }

        return dbHelper;
    }

    @Override
    public void close() {
        if (providerClient != null) {
            providerClient.release();
            providerClient = null;
        }
    }
}
