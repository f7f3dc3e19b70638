/*
 * Lets JavaScript read action records from the content provider described by ActionDataContract.
 * actionStatus reads every row's action type and discovered flag into a JSON array. subActions
 * queries the URI for one named action and returns its supported sub-actions. Both methods return
 * an empty JSON object string when the query yields no cursor.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.velnenor.getset.info.ActionDataContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XperiaActions {
    /**
     * Object name under which this binding is registered with the web layer.
     */
    public static final String NAME = "_XperiaActions";

    private final Context context;

    /**
     * @param context This should be an Application context.
     */
    public XperiaActions(Context context) {
        this.context = context;
    }

    /**
     * Gets the action status in JSON format for all actions defined via ActionDataContract.
     * @return JSON array as String.
     *
     *          [{"action":"someAction", "status":"someStatus"}, ...]
     */
    @JavascriptInterface
    public String actionStatus() {
        String[] projection = {
            "action_type",
            "discovered"
        };

        JSONArray actions = new JSONArray();
        // try-with-resources closes the cursor on every path, including the early returns inside.
        try (Cursor cursor = context.getContentResolver().query(
                ActionDataContract.actionDataUri, projection, null, null, null)
        ) {
            if (cursor == null) {
                return new JSONObject().toString();
            }

            // Throws IllegalArgumentException if the provider does not return this column.
            int actionColumnIndex = cursor.getColumnIndexOrThrow("action_type");

            int statusColumnIndex = cursor.getColumnIndexOrThrow("discovered");

            // Reading stops at the first row where either column is null, so later rows are left
            // out even if they are complete.
            while (cursor.moveToNext() && !cursor.isNull(actionColumnIndex)
                    && !cursor.isNull(statusColumnIndex)) {
                JSONObject action = new JSONObject();
                try {
                    action.put("action", cursor.getString(actionColumnIndex));
                    action.put("status", cursor.getString(statusColumnIndex));
                } catch (JSONException e) {
                    // On a JSON error the rows collected so far are returned.
                    return actions.toString();
                }
                actions.put(action);
            }
        }

        return actions.toString();
    }

    @JavascriptInterface
    public String subActions(String action) {
        String[] projection = {
                "supported_subactions"
        };

        // A null action gives an empty object without querying the provider.
        if (action == null) {
            return new JSONObject().toString();
        }

        // The action name becomes an extra path segment on the action data URI.
        Uri uri = ActionDataContract.actionDataUri
            .buildUpon()
            .appendPath(action)
            .build();

        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null) {
                return new JSONObject().toString();
            }

            int subActionsColumnIndex = cursor.getColumnIndexOrThrow("supported_subactions");

            // Only the first row is read. The result is a two-element array, one object holding
            // the action name and one holding the raw sub-actions string.
            if (cursor.moveToFirst() && !cursor.isNull(subActionsColumnIndex)) {
                JSONArray actions = new JSONArray();
                actions.put(new JSONObject().put("action", action));
                actions.put(new JSONObject().put("subActions", cursor.getString(subActionsColumnIndex)));
                return actions.toString();
            }

        } catch (JSONException e) {
            // A JSON error while building the result is reported as an empty object.
            return new JSONObject().toString();
        }

        // Reached when the cursor has no rows or the first row's sub-actions column is null.
        return new JSONObject().toString();
    }
}
