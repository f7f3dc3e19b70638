package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.database.Cursor;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.database.MessageTable;

/**
 * JavaScript condition bindings for checking the script state on the device.
 */
public class ScriptStates {
    /** The property key to this bridge implementation. */
    public static final String NAME = "_States";

    private final MessageTable stateStore;

    /**
     * Constructor.
     * @param clientStorage The client database interface.
     */
    public ScriptStates(MessageTable clientStorage) {
        stateStore = clientStorage;
    }

    /**
     * Retrieves the stored condition state of a script.
     *
     * @param messageName
     *            the message to query the script state for
     * @return the condition state of this script, null if not found.
     */
    @JavascriptInterface
    public String ofScript(String messageName) {
        String state = null;
        String[] columns = new String[]{"condition_state"};
        // Only the first row is read. No rows and a NULL column both give null. If the column is
        // absent, getColumnIndexOrThrow throws IllegalArgumentException to the caller.
        try (Cursor resultCursor = stateStore.queryByName(messageName, columns)) {
            final int stateIndex = resultCursor.getColumnIndexOrThrow("condition_state");
            while(resultCursor.moveToNext()) {
                state = (resultCursor.isNull(stateIndex)) ? null : resultCursor.getString(stateIndex);
                break;
            }
        }

        return state;
    }
}
