/*
 * Keeps per-message notification counters and state as string values in UserStore under type
 * "message", and queries the messages that are ready to notify. Counters are read, parsed with 0
 * for a missing key, incremented and written back. queryPending joins the message table with two
 * aliases of the user table to read each message's show count and notification state.
 */
package com.velnenor.getmore.client.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

/**
 * Operations on the {@link UserStore}.
 */
public class NotificationStats {

    /**
     * Records the number of times a message was shown.
     *
     * @return number of times shown
     */
    public static int recordShown(UserStore userStore, String message) {
        // Mark the message's notification state as unconsumed.
        userStore.putValue(
                "message",
                message,
                "notification_state",
                "unconsumed"
        );

        // Mark that the message is shown.
        return incrementCount(userStore, message, "notification_count");
    }

    public static int incrementOptIns(UserStore userStore, String message) {
        return incrementCount(userStore, message, "notification_opt_ins");
    }

    public static int incrementRejects(UserStore userStore, String message) {
        return incrementCount(userStore, message, "notification_rejects");
    }

    /**
     * Example: a stored "4" is read as 4, written back as "5", and 5 is returned; a missing key
     * gives 1.
     */
    private static int incrementCount(UserStore userStore, String message, String key) {
        final int count = readCount(userStore, message, key) + 1;
        userStore.putValue(
                "message",
                message,
                key,
                String.valueOf(count)
        );
        return count;
    }

    public static int readCount(UserStore userStore, String message, String key) {
        final String value = userStore.getValue("message", message, key);
        // A stored value that is not an integer makes parseInt throw NumberFormatException.
        return value != null ? Integer.parseInt(value) : 0;
    }

    public static void setState(UserStore userStore, String message, String state) {
        userStore.putValue(
                "message",
                message,
                "notification_state",
                state
        );
    }

    /**
     * Selects messages that have no target, whose condition is true (code 2), whose type is tip or
     * info, and that have data. A message also needs a notification state other than "rejected",
     * and a missing state counts. The order puts info before tip, then fewer shows first (a
     * missing count counts as 0), then higher priority.
     */
    public static Cursor queryPending(DatabaseHelper database) {
        final String joinedTable =
                "message LEFT JOIN user AS count ON count.type=\"message\"" +
                        " AND count.name=message.name" +
                        " AND count.key=\"notification_count\"" +
                        " LEFT JOIN user AS state ON state.type=\"message\"" +
                        " AND state.name=message.name" +
                        " AND state.key=\"notification_state\""
                ;

        final String[] implicitProjection = new String[] {
                "message.name", "condition_data", "data", "message.type"
        };
        final String selection =
                "condition_result=?" +
                        " AND message.target IS NULL" +
                        " AND (" +
                        "message.type=?" +
                        " OR message.type=?" +
                        ") AND message.data IS NOT NULL" +
                        " AND (state.value IS NULL OR state.value!=?)";
        // Args match the placeholders in order: 2 for condition_result, then the two types, then
        // the excluded state.
        final String[] args = new String[] {
                String.valueOf(2),
                "tip",
                "info",
                "rejected"
        };

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(joinedTable);

        return qb.query(
                database.getReadableDatabase(),
                implicitProjection,
                selection,
                args,
                null,
                null,
                "CASE message.type WHEN 'info' THEN 0 WHEN 'tip' THEN 1 ELSE 2 END," +
                        "CASE WHEN count.value IS NULL THEN 0 ELSE count.value END," +
                        "priority DESC"
        );
    }

}
