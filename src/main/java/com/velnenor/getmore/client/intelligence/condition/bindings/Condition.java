/*
 * Lets one message's condition script read the stored outcome of another message's condition by
 * message name. Each getter runs its own single-column query on the message table. It returns the
 * first row's value, or null when no message has that name.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.database.Cursor;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.database.MessageTable;

/**
 * JavaScript condition bindings for the last results of other messages' conditions.
 */
public class Condition {

    public static final String NAME = "_Condition";

    private final MessageTable messageTable;

    public Condition(MessageTable messageTable) {
        this.messageTable = messageTable;
    }

    /**
     * Only the first matching row is read, and the cursor is closed before the value is returned.
     */
    private String read(String name, String column) {
        try (Cursor cursor = messageTable.queryByName(name, new String[]{column})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * The stored result code: 0 unknown (also for an unknown message), 1 false, 2 true, 3
     * blocked.
     */
    @JavascriptInterface
    public int result(String name) {
        String result = read(name, "condition_result");
        // The column holds text that is parsed to an int; a missing message or a null column gives
        // 0.
        return result != null ? Integer.parseInt(result) : 0;
    }

    /**
     * The data object of the last run as JSON text, or null.
     */
    @JavascriptInterface
    public String data(String name) {
        return read(name, "condition_data");
    }

    /**
     * The stored reason text of that message's last run, or null when there is none.
     */
    @JavascriptInterface
    public String reason(String name) {
        return read(name, "condition_reason");
    }
}
