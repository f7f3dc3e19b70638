package com.velnenor.getmore.client.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Operations on the {@link HistoryTable}.
 */
public class HistoryOps {

    /**
     * Counts distinct messages in history.
     *
     * @param history the table to operate on
     * @return number of distinct messages
     */
    public static long countMessages(HistoryTable history) {
        // DISTINCT makes a message recorded at several timestamps count once.
        return queryCount(history, true);
    }

    /**
     * An aggregate query always returns one row; the 0 fallback only applies if the cursor is
     * empty.
     */
    private static long queryCount(HistoryTable history, boolean distinctMessages) {
        final Cursor cursor = history.query(
                new String[] {
                        "COUNT(" + (distinctMessages? "DISTINCT message_name" : "*") + ")"
                },
                null, null);
        // Closes the cursor on every path, including the early return.
        try (cursor) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return 0;
    }

    /**
     * Sets the state of a history item to 1.
     *
     * @param timestamp the primary key for the history item to alter
     * @param history the table to operate on
     */
    public static void setState(HistoryTable history, long timestamp) {
        // Only updates an existing row. An insert without message_name and title is skipped under
        // the IGNORE conflict rule.
        final ContentValues values = new ContentValues();
        values.put("state", 1);
        history.upsert(timestamp, values);
    }

    /**
     * Inserts a checkpoint/history item in the {@link HistoryTable}.
     *
     * @see #setState(HistoryTable, long)
     * @see #setNotificationState(HistoryTable, String, long)
     */
    public static void insertHistory(
            HistoryTable history,
            long timestamp,
            String messageName,
            String imageName,
            String conditionData,
            String title) {
        // The timestamp is the key, so a second call with the same timestamp updates that row
        // instead of adding one.
        final ContentValues values = new ContentValues();
        values.put("message_name", messageName);
        values.put("image_name", imageName);
        values.put("message_condition_state_data", conditionData);
        values.put("title", title);

        history.upsert(timestamp, values);
    }

    /**
     * Set the notification state of a checkpoint/history item in the {@link HistoryTable}.
     *
     * @see #setState(HistoryTable, long)
     * @see #insertHistory(HistoryTable, long, String, String, String, String)
     */
    public static void setNotificationState(HistoryTable history, String state, long timestamp) {
        // Like setState, this has no effect unless insertHistory already created the row for this
        // timestamp.
        final ContentValues values = new ContentValues(1);
        values.put("notification_state", state);
        history.upsert(timestamp, values);
    }

}
