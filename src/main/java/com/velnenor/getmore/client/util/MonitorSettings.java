/*
 * Builds a map from every SystemEvent value to false, then turns on each monitor name listed in
 * the message table's monitors column, and hands the map to the privileged provider so its monitor
 * service starts. Rows come from a cursor limited to non-null monitors values, and each value is
 * parsed as a JSON array of names.
 */
package com.velnenor.getmore.client.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import com.velnenor.getmore.client.database.MessageTable;
import com.velnenor.getmore.provider.internal.SystemEvent;

/**
 * Helper class that loads initial monitor states.
 *
 */
public final class MonitorSettings {

    /**
     * Requests monitor service to start required monitors.
     *
     * @param context
     *            Context to use.
     */
    public static void startMonitors(final Context context, MessageTable messageTable) {
        // Starting every known event at false gives the service an explicit off state for events
        // no stored message asks for.
        Map<String, Boolean> monitorStates = new HashMap<>();
        for (SystemEvent event : SystemEvent.values()) {
            monitorStates.put(event.getValue(), false);
        }

        // Names in stored lists that are not SystemEvent values are added as extra true entries.
        loadMonitorStates(messageTable, monitorStates);

        Bundle args = new Bundle();
        // HashMap is Serializable, so this cast always succeeds.
        args.putSerializable("extraMonitors", (Serializable)monitorStates);
        PrivilegedProvider.callPrivileged(context, "Monitor.startMonitorService", args);
    }

    private static final String[] MONITORS_COLUMN_ARRAY = { "monitors" };

    private static final String WHERE_MONITORS_USED = "monitors IS NOT NULL";

    /**
     * Loads relevant monitor states from database.
     *
     * @param messageTable
     *            Table to read the monitors from.
     * @param monitorStates
     *            Map of monitor states to update.
     */
    private static void loadMonitorStates(MessageTable messageTable,
            Map<String, Boolean> monitorStates) {
        // try-with-resources closes the cursor, and it accepts a null cursor, which the check
        // below then skips.
        try (Cursor cursor = messageTable.query(MONITORS_COLUMN_ARRAY,
                WHERE_MONITORS_USED, null)) {
            if (cursor != null) {
                int monitorIndex = cursor.getColumnIndexOrThrow("monitors");
                while (cursor.moveToNext()) {
                    String stringValue = cursor.getString(monitorIndex);
                    parseMonitorList(monitorStates, stringValue);
                }
            }
        }
    }

    /**
     * Example: ["a","","b"] sets a and b to true and skips the empty name. Duplicates just set
     * true again. Text that is not a JSON array fails in the constructor and leaves the map
     * unchanged.
     */
    private static void parseMonitorList(Map<String, Boolean> monitorStates, String stringValue) {
        if (!TextUtils.isEmpty(stringValue)) {
            try {
                JSONArray array = new JSONArray(stringValue);
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    String monitor = array.getString(i);
                    if (!TextUtils.isEmpty(monitor)) {
                        monitorStates.put(monitor, true);
                    }
                }
            } catch (JSONException ignored) {
                // Invalid monitor lists are ignored.
            }
        }
    }

}
