/*
 * Exposes stored contribution events to JavaScript through ContentQueries: a count, a JSON list of
 * timestamp and data pairs, and the latest data string for a contribution name and event name.
 * Both time-limited calls turn daysSince into a cutoff the same way.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.content.Context;
import android.database.Cursor;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.database.ContentQueries;
import com.velnenor.getmore.client.util.TriggerScore;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contribution {

    public static final String NAME = "_Contribution";

    private final Context context;

    public Contribution(Context context){
        this.context = context;
    }

    @JavascriptInterface
    public long eventCount(String contributionName, String eventName, int daysSince) {
        // A daysSince of -1 skips TriggerScore and passes 0 as the cutoff instead.
        long millis = daysSince == -1 ? 0 : TriggerScore.millisSince(TimeUnit.DAYS, daysSince);
        return ContentQueries.countEntriesSince(context, contributionName, eventName, millis);
    }

    @JavascriptInterface
    public String events(String contributionName, String eventName, int daysSince) throws JSONException {
        JSONArray events = new JSONArray();
        long millis = daysSince == -1 ? 0 : TriggerScore.millisSince(TimeUnit.DAYS, daysSince);
        try (Cursor entries = ContentQueries.queryEntriesSince(context, contributionName, eventName, millis)) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks these
            // columns.
            int cTimestamp = entries.getColumnIndexOrThrow("timestamp");
            int cData = entries.getColumnIndexOrThrow("data");
            while (entries.moveToNext()) {
                long timestamp = entries.getLong(cTimestamp);
                // SQL NULL data becomes a Java null. org.json's put with a null value removes the
                // key, so such an event serializes with only its timestamp.
                String data = entries.isNull(cData) ? null : entries.getString(cData);
                JSONObject event = new JSONObject().put("timestamp", timestamp).put("data", data);
                events.put(event);
            }
        }
        // Returns "[]" when no entry matches.
        return events.toString();
    }

    @JavascriptInterface
    public String state(String contributionName, String eventName) {
        return ContentQueries.getLatestData(context, contributionName, eventName);
    }
}
