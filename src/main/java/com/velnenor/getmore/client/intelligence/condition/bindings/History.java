/*
 * Reads the message history table through HistoryTable and returns results to JavaScript, either
 * as the days since a message was last shown or as JSON arrays of rows. The list methods share
 * toJson. It copies whichever of the known columns the cursor holds into one JSON object per row,
 * and parses stored condition data as a nested JSON object.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.database.Cursor;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.database.HistoryTable;
import com.velnenor.getmore.client.util.TriggerScore;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class History {
    public static final String NAME = "_History";

    private final HistoryTable historyTable;
    public History(HistoryTable historyTable) {
        this.historyTable = historyTable;
    }

    @JavascriptInterface
    public long daysSinceLastShown(String messageName) {
        String[] columns = { "timestamp" };
        // If no row matches, lastTime stays 0 and that 0 is passed to TriggerScore.daysSince.
        long lastTime = 0;
        // Only the first row the query returns is read; which row comes first depends on the
        // ordering inside HistoryTable.queryLimited.
        try (Cursor cursor = historyTable.queryLimited(columns,
                "message_name=?", new String[]{messageName}, 1)) {
            int cTimestamp = cursor.getColumnIndexOrThrow("timestamp");
            if (cursor.moveToFirst()) {
                lastTime = cursor.getLong(cTimestamp);
            }
        }
        return TriggerScore.daysSince(lastTime);
    }

    /**
     * Default projection for list and listAll. listConditionData uses its own local array with
     * only one column.
     */
    private static final String[] columns = {
            "message_name",
            "message_condition_state_data",
            "state",
            "timestamp",
            "notification_state" };

    private String toJson(Cursor cursor) throws JSONException {
        // A null cursor gives an empty array, "[]".
        if (cursor == null) {
            return new JSONArray().toString();
        } else {
            JSONArray rows = new JSONArray();
            // getColumnIndex returns -1 for a column the cursor lacks, and that key is then left
            // out of every row. So the one-column query of listConditionData yields objects
            // holding only conditionData, or empty objects where the data is NULL.
            int cName = cursor.getColumnIndex("message_name");
            int cTimestamp = cursor.getColumnIndex("timestamp");
            int cConditionData = cursor.getColumnIndex("message_condition_state_data");
            int cState = cursor.getColumnIndex("state");
            int cNotification = cursor.getColumnIndex("notification_state");

            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                if (cName != -1) {
                    row.put("name", cursor.getString(cName));
                }
                if (cConditionData != -1 && !cursor.isNull(cConditionData)) {
                    String dataStr = cursor.getString(cConditionData);
                    // The stored text must be a JSON object. Anything else makes the constructor
                    // throw JSONException, which ends the whole call.
                    JSONObject state = new JSONObject(dataStr);
                    row.put("conditionData", state);
                }
                if (cState != -1) {
                    row.put("state", cursor.getLong(cState));
                }
                if (cTimestamp != -1) {
                    row.put("timestamp", cursor.getLong(cTimestamp));
                }
                if (cNotification != -1) {
                    row.put("notificationState", cursor.getString(cNotification));
                }
                rows.put(row);
            }
            return rows.toString();
        }
    }

    @JavascriptInterface
    public String list(String messageName) throws JSONException {
        try (Cursor cursor = historyTable.query(columns,
                "message_name=?", new String[]{messageName})) {
            return toJson(cursor);
        }
    }

    @JavascriptInterface
    public String listAll() throws JSONException {
        // A limit of -1 is passed on to queryLimited, whereas list calls query with no limit
        // argument.
        try (Cursor cursor = historyTable.queryLimited(columns, null, null, -1)) {
            return toJson(cursor);
        }
    }

    @JavascriptInterface
    public String listConditionData(String messageNames) throws JSONException {
        // For input "a,b" the names are {"a","b"} and the selection becomes message_name IN (?,?).
        // split drops trailing empty strings, and an empty input still gives one empty name.
        String[] names = messageNames.split(",");
        // One bound placeholder per message name
        String placeholders = TextUtils.join(",", Collections.nCopies(names.length, "?"));
        String[] columns = new String[] {
                "message_condition_state_data"
        };
        String sel = "message_name IN (" + placeholders + ")";
        try (Cursor cursor = historyTable.query(columns, sel, names)) {
            return toJson(cursor);
        }
    }

}
