package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.database.Cursor;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.database.AppSettings;
import com.velnenor.getmore.client.database.UserStore;
import com.velnenor.getmore.client.util.TriggerScore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * ScriptBridge for application specific notification state.
 */
public class Notification {
    /**
     * Name under which this bridge is exposed to scripts.
     */
    public static final String NAME = "_Notification";

    private final UserStore userTable;
    private final AppSettings settings;

    /**
     * Maps each notification name to its CacheUser. It is loaded on first use and not refreshed
     * for the lifetime of this instance.
     */
    private Map<String, CacheUser> userCache;

    public Notification(UserStore userTable, AppSettings settings) {
        this.userTable = userTable;
        this.settings = settings;
    }

    /**
     * Reads every row whose key is one of the three notification keys or the feedback key. Rows
     * are grouped by their "name" column, so one entry collects values from several rows.
     */
    private void loadCache() {
        if (userCache == null) {
            userCache = new HashMap<>();

            String[] projection = new String[] {
                    "name",
                    "key",
                    "value",
            };
            String[] keys = new String[] {
                    "notification_count",
                    "notification_state",
                    "notification_opt_out",
                    "feedback",
            };

            // try-with-resources closes the cursor even when reading a row throws.
            try (Cursor cursor = userTable.queryUser(projection, "key=? OR key=? OR key=? OR key=?", keys)) {
                // getColumnIndexOrThrow fails with IllegalArgumentException if the query result
                // lacks one of the projected columns.
                int nameColumn = cursor.getColumnIndexOrThrow("name");
                int keyColumn = cursor.getColumnIndexOrThrow("key");
                int valueColumn = cursor.getColumnIndexOrThrow("value");
                while (cursor.moveToNext()) {
                    String name = cursor.getString(nameColumn);
                    String key = cursor.getString(keyColumn);
                    String value = cursor.getString(valueColumn);

                    // The first row seen for a name creates its entry. Later rows for that name
                    // fill in further fields.
                    CacheUser entry = userCache.get(name);
                    if (entry == null) {
                        entry = new CacheUser();
                        userCache.put(name, entry);
                    }

                    if (key != null) {
                        switch (key) {
                            case "notification_count":
                                // A null or non-numeric count makes parseInt throw
                                // NumberFormatException.
                                entry.count = Integer.parseInt(value);
                                break;
                            case "notification_state":
                                entry.state = value;
                                break;
                            case "notification_opt_out":
                                entry.optOut = value;
                                break;
                            case "feedback":
                                entry.feedback = value;
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the number of times a notification with a specific name has been shown.
     *
     * @param notificationName notification name
     * @return show count if the name is found, otherwise 0
     */
    @JavascriptInterface
    public int showCount(String notificationName) {
        // Unknown names report 0.
        loadCache();
        int count = 0;
        CacheUser entry = userCache.get(notificationName);
        if (entry != null) {
            count = entry.count;
        }

        return count;
    }

    /**
     * Get the current notification state for a specific notification.
     *
     * @param notificationName notification name
     * @return the stored state, or "unconsumed" if none is stored
     */
    @JavascriptInterface
    public String state(String notificationName) {
        loadCache();
        String state = null;
        CacheUser entry = userCache.get(notificationName);
        if (entry != null) {
            state = entry.state;
        }

        // A missing entry and an entry without a stored state both map to "unconsumed".
        if (state == null) {
            state = "unconsumed";
        }

        return state;
    }

    /**
     * Check whether a specific notification has been opted out of.
     *
     * @param notificationName notification name
     * @return true if an opt-out value is stored for the notification
     */
    @JavascriptInterface
    public boolean optedOut(String notificationName) {
        loadCache();
        boolean optedOut = false;
        CacheUser entry = userCache.get(notificationName);
        // Any stored opt-out value counts as opted out, whatever its content.
        if (entry != null && entry.optOut != null) {
            optedOut = true;
        }

        return optedOut;
    }

    /**
     * Check whether a specific notification is the one currently showing.
     *
     * @param notificationName notification name
     * @return true if the notification is currently showing
     */
    @JavascriptInterface
    public boolean isShowing(String notificationName) {
        // A null name never matches, even when no notification is showing.
        return notificationName != null && notificationName.equals(settings.getNotificationShowingName());
    }

    /**
     * Get the number of consecutively rejected notifications.
     *
     * @return total count
     */
    @JavascriptInterface
    public int consecutiveRejects() {
        return settings.getNotificationRejects();
    }

    /**
     * Get the number of consecutively accepted notifications.
     *
     * @return total count
     */
    @JavascriptInterface
    public int consecutiveAccepts() {
        return settings.getNotificationAccepts();
    }

    /**
     * Get the number of days since any type of notification has been shown.
     *
     * @return days since a notification was shown
     */
    @JavascriptInterface
    public long daysSinceLastShown() {
        return TriggerScore.daysSince(settings.getNotificationLastShown());
    }

    /**
     * Counts notification names whose feedback is exactly "positive". The comparison is
     * case-sensitive.
     */
    @JavascriptInterface
    public int posFeedback() {
        loadCache();

        int count = 0;
        for (Iterator<CacheUser> iter = userCache.values().iterator(); iter.hasNext(); ) {
            CacheUser entry = iter.next();
            if ("positive".equals(entry.feedback)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts notification names whose feedback is exactly "negative". The comparison is
     * case-sensitive.
     */
    @JavascriptInterface
    public int negFeedback() {
        loadCache();

        int count = 0;
        for (Iterator<CacheUser> iter = userCache.values().iterator(); iter.hasNext(); ) {
            CacheUser entry = iter.next();
            if ("negative".equals(entry.feedback)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Fields keep their defaults, 0 or null, when no row exists for that key.
     */
    private static class CacheUser {
        public int count;
        public String state;
        public String optOut;
        public String feedback;
    }
}
