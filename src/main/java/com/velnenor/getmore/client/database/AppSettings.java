/*
 * Persists app settings as string key-value rows in the settings table from the database helper,
 * converting ints, longs and booleans to and from text. Setters write one key each through
 * putPref, except the sync state, whose three keys are written together through putPrefs. Getters
 * fall back when a key is absent: 0 for most numbers, false for flags, null for plain strings and
 * NOT_ANSWERED for consent. Only the notifications setting consults device requirements when
 * nothing has been stored yet.
 */
package com.velnenor.getmore.client.database;

import android.content.Context;
import android.text.TextUtils;

import com.velnenor.getmore.client.util.ThreadUtils;
import com.velnenor.getmore.cta.CtaRequirements;

/**
 * Get More App settings storage.
 */
public class AppSettings {

    /**
     * Settings table shared by every accessor; all values are stored as text, and a null write
     * removes the key.
     */
    private final PrefsDatabase prefs;

    public AppSettings(DatabaseHelper db) {
        prefs = db.getSettingsTable();
    }

    /**
     * Returns def when the key is absent or its text is not an int, logging the parse failure; for
     * example, a stored "abc" with def 0 yields 0.
     */
    private int readInt(String key, int def) {
        String intStr = prefs.getPref(key);
        int result = def;
        if (intStr != null) {
            try {
                result = Integer.parseInt(intStr);
            } catch (NumberFormatException e) {
                ThreadUtils.logMessage("Could not parse int from string: " + e);
            }
        }
        return result;
    }

    /**
     * Static and package-visible so other classes can read long values from any PrefsDatabase;
     * absent or unparsable text yields 0, so callers cannot tell a key that was never set from a
     * stored 0.
     */
    static long readLong(PrefsDatabase prefs, String key) {
        String longStr = prefs.getPref(key);
        long result = 0;
        if (longStr != null) {
            try {
                result = Long.parseLong(longStr);
            } catch (NumberFormatException e) {
                ThreadUtils.logMessage("Could not parse long from string: " + e);
            }
        }
        return result;
    }

    public void setCurrentAppVersion(int appVersion) {
        prefs.putPref("current-app-version", String.valueOf(appVersion));
    }

    public void setCurrentBuildVersion(String buildVersion) {
        prefs.putPref("current-build-version", buildVersion);
    }

    public void setPeriodicCounter(int periodicCounter) {
        prefs.putPref("periodic-counter", String.valueOf(periodicCounter));
    }

    public void setSyncTime(long syncTime) {
        prefs.putPref("sync-time", String.valueOf(syncTime));
    }

    public void setNotificationLastShown(long notificationShownTime) {
        prefs.putPref("notification-last-shown", String.valueOf(notificationShownTime));
    }

    public void setNotificationAccepts(int notificationAccepts) {
        prefs.putPref("notification-accepts", String.valueOf(notificationAccepts));
    }

    public void setNotificationRejects(int notificationRejects) {
        prefs.putPref("notification-rejects", String.valueOf(notificationRejects));
    }

    public void setConditionTriggerLastTime(long triggerTime) {
        prefs.putPref("condition-trigger-last-time", String.valueOf(triggerTime));
    }

    public void setUpdateCount(int count) {
        prefs.putPref("update-count", String.valueOf(count));
    }

    public void setUpdateLastTimeShown(long shownTime) {
        prefs.putPref("update-last-time-shown", String.valueOf(shownTime));
    }

    /**
     * Booleans are stored as "1" or "0"; the matching getter treats anything but "1", including a
     * missing key, as false.
     */
    public void setTwoStepsUpdate(boolean twoSteps) {
        prefs.putPref("two-steps-update", (twoSteps ? "1" : "0"));
    }

    /**
     * Locale and manifest etag come back null when unset, and the time comes back as 0, so after
     * clearSyncState the record holds null, null, 0.
     */
    public SyncRecord getSyncState() {
        return new SyncRecord(prefs.getPref("sync-locale"),
                prefs.getPref("sync-manifest-etag"),
                readLong(prefs, "sync-time"));
    }

    /**
     * The three keys are written in one putPrefs call, which wraps them in a transaction, so a
     * failure partway through rolls all of them back.
     */
    public void setSyncState(SyncRecord syncRecord) {
        prefs.putPrefs(
                new String[] { "sync-locale", "sync-manifest-etag",
                              "sync-time" },
                new String[] { syncRecord.locale, syncRecord.manifestEtag,
                              String.valueOf(syncRecord.syncTime) });
    }

    /**
     * Null values make the underlying write delete each row instead of storing text, so the keys
     * disappear rather than holding empty strings.
     */
    public void clearSyncState() {
        prefs.putPrefs(
                new String[] { "sync-locale", "sync-manifest-etag",
                              "sync-time" },
                new String[] { null, null, null });
    }

    public void setMinAppVersion(int minAppVersion) {
        prefs.putPref("min-app-version", String.valueOf(minAppVersion));
    }

    public void setMinServiceVersion(int minServiceVersion) {
        prefs.putPref("min-service-version", String.valueOf(minServiceVersion));
    }

    public void setCurrentServiceVersion(int serviceVersion) {
        prefs.putPref("current-service-version", String.valueOf(serviceVersion));
    }

    public void setDataplatformDoUpload(boolean doUpload) {
        prefs.putPref("dataplatform-do-upload", doUpload ? "1" : "0");
    }

    public void setDataplatformSampleRate(int rate) {
        prefs.putPref("dataplatform-sample-rate", String.valueOf(rate));
    }

    /**
     * Stores the origin's numeric string, for example "3" for PROPRIETARY, which getUserConsent
     * maps back through ConsentOrigin.fromValue.
     */
    public void setUserConsent(ConsentOrigin origin) {
        prefs.putPref("user-consent-personal-data", origin.toString());
    }

    public void setDiagnosticsChecksum(long checksum) {
        prefs.putPref("diagnostics-checksum", String.valueOf(checksum));
    }

    public void setNotificationShowingName(String className) {
        prefs.putPref("notification-showing-name", className);
    }

    /**
     * Stores the last location of the device in "longitude,latitude" format.
     * @param lastLocationLongLat The device location.
     */
    public void setLastLocationLongLat(String lastLocationLongLat) {
        prefs.putPref("last-location-long-lat", lastLocationLongLat);
    }

    /**
     * Stores the city id of the last known locality of the device.
     * @param lastLocationCityId The city id of the current locality.
     */
    public void setLastLocationCityId(String lastLocationCityId) {
        prefs.putPref("last-location-city-id", lastLocationCityId);
    }

    /**
     * Version and counter getters default to 0 through readInt when the key is missing or
     * unparsable.
     */
    public int getCurrentAppVersion() {
        return readInt("current-app-version", 0);
    }

    public String getCurrentBuildVersion() {
        return prefs.getPref("current-build-version");
    }

    public int getPeriodicCounter() {
        return readInt("periodic-counter", 0);
    }

    public long getNotificationLastShown() {
        return readLong(prefs, "notification-last-shown");
    }

    public int getNotificationAccepts() {
        return readInt("notification-accepts", 0);
    }

    public int getNotificationRejects() {
        return readInt("notification-rejects", 0);
    }

    public int getConditionTriggerCount() {
        return readInt("condition-trigger-count", 0);
    }

    public long getConditionTriggerLastTime() {
        return readLong(prefs, "condition-trigger-last-time");
    }

    public int getUpdateCount() {
        return readInt("update-count", 0);
    }

    public long getUpdateLastTimeShown() {
        return readLong(prefs, "update-last-time-shown");
    }

    public boolean isTwoStepsUpdate() {
        String twoStepsUpdate = prefs.getPref("two-steps-update");
        return (twoStepsUpdate != null && twoStepsUpdate.equals("1"));
    }

    public int getMinAppVersion() {
        return readInt("min-app-version", 0);
    }

    public int getMinServiceVersion() {
        return readInt("min-service-version", 0);
    }

    public int getCurrentServiceVersion() {
        return readInt("current-service-version", 0);
    }

    public boolean isDataplatformDoUpload() {
        String pref = prefs.getPref("dataplatform-do-upload");
        // Uses the same "1"/"0" encoding as the other flags; the emptiness check also covers a
        // missing key.
        return !TextUtils.isEmpty(pref) && pref.equals("1");
    }

    public int getDataplatformSampleRate() {
        String pref = prefs.getPref("dataplatform-sample-rate");
        // Returns -1 when no rate is stored or the stored text is empty, and otherwise parses the
        // text without the fallback that readInt provides.
        return TextUtils.isEmpty(pref) ? -1 : Integer.parseInt(pref);
    }

    public ConsentOrigin getUserConsent() {
        String pref = prefs.getPref("user-consent-personal-data");
        // A missing key gives NOT_ANSWERED, and so does any stored text that matches no origin,
        // since fromValue falls back to it.
        return pref != null ? ConsentOrigin.fromValue(pref) : ConsentOrigin.NOT_ANSWERED;
    }

    public long getDiagnosticsChecksum() {
        return readLong(prefs, "diagnostics-checksum");
    }

    public String getNotificationShowingName() {
        return prefs.getPref("notification-showing-name");
    }

    /**
     * Returns the last known device location in "longitude,latitude" string format,
     * or null if none is stored.
     * @return The last known device location.
     */
    public String getLastLocationLongLat() {
        return prefs.getPref("last-location-long-lat");
    }

    /**
     * Returns the city id of the last known locality, null if not known.
     * @return The city id of the last known locality.
     */
    public String getLastLocationCityId() {
        return prefs.getPref("last-location-city-id");
    }

    /**
     * Stores a persistent setting to enable/disable notifications.
     *
     * @param status Whether the scheduled notifications should be enabled.
     */
    public void setNotificationsEnabled(boolean status) {
        prefs.putPref("notifications-enabled", status ? "1" : "0");
    }

    /**
     * Returns the stored notifications setting, or the default when none is stored.
     */
    public boolean areNotificationsEnabled(Context context) {
        String status = prefs.getPref("notifications-enabled");
        // A stored "1" or "0" wins; with nothing stored, the result equals
        // CtaRequirements.isRequired(context), because the helper below negates that call and this
        // line negates it again.
        return status != null ? status.equals("1") : !isNotificationBlocked(context);
    }

    /**
     * Returns true if the CTA is not required on this device.
     *
     * @param context The Context used to compute.
     */
    private boolean isNotificationBlocked(Context context) {
        // True when CtaRequirements reports that it is not required for this context; it is only
        // used as the fallback for the notifications setting.
        return !CtaRequirements.isRequired(context);
    }
}
