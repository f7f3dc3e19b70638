package com.velnenor.getmore.client.ui.debug;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.View;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.MockSkipSettings;
import com.velnenor.getmore.client.database.ProviderDatabaseClient;
import com.velnenor.getmore.client.util.Logger;
import com.velnenor.getmore.client.util.TriggerScore;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Debug task that reads sync, condition-timer and mock-skip state from the database and fills the
 * debug menu views.
 */
class LoadDebugDataTask extends AsyncTask<Void, Void, DebugData> {

    /**
     * Weak reference to the activity
     */
    private final Reference<DebugMenuActivity> activityRef;

    /**
     * Content resolver used to access the database
     */
    private final ContentResolver contentResolver;

    /**
     * Total hours between cloud syncs
     */
    private final int cloudSyncIntervalHours;

    /**
     * Total hours between condition checks
     */
    private final int conditionTimerIntervalHours;

    /**
     * Creates the task.
     *
     * @param activity The parent activity for the layout
     */
    public LoadDebugDataTask(final DebugMenuActivity activity) {
        activityRef = new WeakReference<>(activity);
        contentResolver = activity.getContentResolver();
        // Both interval values are read from resources here, so the background work needs no
        // activity access.
        cloudSyncIntervalHours = activity
                .getResources().getInteger(R.integer.cloud_sync_interval_hours);
        conditionTimerIntervalHours = activity
                .getResources().getInteger(R.integer.condition_trigger_timer_interval_hours);
    }

    /**
     * Formats a timestamp relative to the given time.
     *
     * @param now The time
     * @param time The timestamp to present
     * @return Either a relative time span or a dash if the timestamp is not set
     */
    private String formatRelativeTime(final long now, final long time) {
        // A zero or negative timestamp means the event never happened and shows as a dash.
        // Otherwise the text is a span relative to now, past or future, at the finest resolution.
        return time <= 0 ? "-"
                : DateUtils.getRelativeTimeSpanString(time, now, 0).toString();
    }

    /**
     * Reads debug data from the database and fills a {@link DebugData} object.
     *
     * @param params Ignored
     * @return An object with all the information the activity needs
     */
    @Override
    protected DebugData doInBackground(final Void... params) {
        DebugData data = null;
        try (final ProviderDatabaseClient providerDatabaseClient = new ProviderDatabaseClient(contentResolver)) {
            final AppSettings appSettings = new AppSettings(providerDatabaseClient.getDatabase());
            final MockSkipSettings mockSkipSettings = new MockSkipSettings(providerDatabaseClient.getDatabase());
            // Day info counts as skipped if any one of the three day-based checks is mocked.
            final boolean skipDayInfo = mockSkipSettings.isMockSkip("minDaysRunning")
                    || mockSkipSettings.isMockSkip("minDaysSinceLastShown")
                    || mockSkipSettings.isMockSkip("minDaysSinceThisShown");
            final boolean skipTime = mockSkipSettings.isMockSkip("timeOfDayChecks");
            final boolean userBuildType = mockSkipSettings.getFlag("debug-force-build-type-user");
            final boolean missingStrings = mockSkipSettings.getFlag("debug-ignore-missing-strings");
            final long lastSyncTimestamp = appSettings.getSyncState().syncTime;
            final long lastConditionTimestamp = appSettings.getConditionTriggerLastTime();
            // No next evaluation is shown until one has run. For example, a last run at T with a
            // 24-hour interval gives T + 86,400,000 ms.
            final long nextConditionTimestamp = (lastConditionTimestamp <= 0) ? 0
                    : lastConditionTimestamp +
                    TimeUnit.HOURS.toMillis(conditionTimerIntervalHours);
            final long daysSince = TriggerScore.computeTriggerScore(appSettings, conditionTimerIntervalHours);
            data = new DebugData(daysSince, lastSyncTimestamp, cloudSyncIntervalHours,
                    lastConditionTimestamp, nextConditionTimestamp, skipDayInfo, skipTime,
                    userBuildType, missingStrings);
        } catch (final SQLiteException s) {
            // Database errors leave data null, so onPostExecute leaves every view untouched.
            Logger.logWarning("DebugDataReaderTask: Could not access the database: " + s);
        }
        return data;
    }

    /**
     * Assigns the values in the object to the activity's views.
     *
     * @param data Debug data
     */
    @Override
    protected void onPostExecute(final DebugData data) {
        final DebugMenuActivity activity = activityRef.get();
        if (data != null && !isCancelled() && activity != null && !activity.isDestroyed()) {
            // The current time is taken at display time, so the relative spans match the moment
            // the user sees them.
            final long now = System.currentTimeMillis();
            activity.daysSinceText.setText(data.daysSince + " days");
            activity.lastSyncText.setText(
                    formatRelativeTime(now, data.lastSyncTimestamp));
            activity.syncIntervalText.setText(
                    "Every " + data.syncIntervalHours + " hours");
            activity.lastEvaluationText.setText(
                    formatRelativeTime(now, data.lastConditionTimestamp));
            activity.nextEvaluationText.setText(
                    formatRelativeTime(now, data.nextConditionTimestamp));
            activity.skipTimeSwitch.setChecked(data.skipDays);
            // These switches become visible only after their loaded values are set.
            activity.skipTimeSwitch.setVisibility(View.VISIBLE);
            activity.skipDaySwitch.setChecked(data.skipTimeOfDay);
            activity.enableProdSwitch.setChecked(data.forceUserBuildType);
            activity.enableProdSwitch.setVisibility(View.VISIBLE);
            activity.missingStringsSwitch.setChecked(data.ignoreMissingStrings);
            activity.missingStringsSwitch.setVisibility(View.VISIBLE);
        }
    }

}
