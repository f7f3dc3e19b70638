/*
 * Checks under Robolectric that the application comes up with its content provider running in the
 * same process, and that the provider-backed database client can open the database. The provider
 * is reached through the manage URI and must be a local Provider instance. The database client
 * must then yield a readable database.
 */
package com.velnenor.getmore.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;

import com.velnenor.getmore.client.app.GetMoreApplication;
import com.velnenor.getmore.client.database.Provider;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsWithItsProviderInProcess() {
        GetMoreApplication app = (GetMoreApplication) RuntimeEnvironment.getApplication();
        // Both clients sit in try-with-resources, so they are released before the test ends.
        try (ContentProviderClient client = app.getContentResolver()
                .acquireContentProviderClient(Provider.MANAGE_CONTENT_URI)) {
            // getLocalContentProvider gives a non-null object only for a provider in this process,
            // so this one instanceof check proves both points.
            assertTrue(client.getLocalContentProvider() instanceof Provider);
        }
        try (ProviderDatabaseClient db = new ProviderDatabaseClient(app.getContentResolver())) {
            assertNotNull(db.getDatabase().getReadableDatabase());
        }
    }
}
