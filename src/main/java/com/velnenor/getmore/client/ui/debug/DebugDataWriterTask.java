/*
 * Writes one debug toggle to the provider database on a background thread. The constructor
 * captures the resolver, the new on/off state and the id of the switch that changed.
 * doInBackground maps that id to one or more named mock-skip entries or flags. The database client
 * is opened and closed within the single run, and a database failure is only logged, so the caller
 * gets no result either way.
 */
package com.velnenor.getmore.client.ui.debug;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.database.MockSkipSettings;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.util.Logger;

class DebugDataWriterTask extends AsyncTask<Void, Void, Void> {
    private final boolean mEnabled;
    private final int mSettingId;
    private final ContentResolver mResolver;

    /**
     * Create a new DebugDataWriterTask.
     *
     * @param resolver  A content resolver to use for accessing the database.
     * @param enabled   true if the mode shall be enabled.
     * @param settingId Id of the setting that was changed.
     */
    public DebugDataWriterTask(ContentResolver resolver, boolean enabled, int settingId) {
        mResolver = resolver;
        mEnabled = enabled;
        mSettingId = settingId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Try-with-resources closes the client even when one of the writes throws.
        try (ProviderDatabaseClient db = new ProviderDatabaseClient(mResolver)) {
            final MockSkipSettings settings = new MockSkipSettings(db.getDatabase());
            // An id not listed here writes nothing, though the client is still opened and closed.
            switch (mSettingId) {
                // The time switch covers three separate day-count checks, and all three get the
                // same state.
                case R.id.switchSkipTime:
                    settings.setMockSkip("minDaysRunning", mEnabled);
                    settings.setMockSkip("minDaysSinceLastShown", mEnabled);
                    settings.setMockSkip("minDaysSinceThisShown", mEnabled);
                    break;
                case R.id.switchSkipDay:
                    settings.setMockSkip("timeOfDayChecks", mEnabled);
                    break;
                case R.id.switchMissingStrings:
                    settings.setFlag("debug-ignore-missing-strings", mEnabled);
                    break;
                case R.id.switchEnableProd:
                    settings.setFlag("debug-force-build-type-user", mEnabled);
                    break;
            }
        } catch (SQLiteException e) {
            Logger.logWarning("DebugDataWriterTask: Could not access the database: " + e);
        }
        return null;
    }
}
