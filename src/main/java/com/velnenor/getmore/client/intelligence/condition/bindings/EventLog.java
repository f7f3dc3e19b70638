/*
 * Reads Android event log entries for one named tag through the privileged provider. It returns
 * the entries at or after a cutoff as a JSON array of timestamp and data pairs. The answer arrives
 * as two parallel arrays, data and timeNanos, which are paired index by index.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.intelligence.script.ConditionException;
import com.velnenor.getmore.client.util.PrivilegedProvider;
import com.velnenor.getmore.client.util.TriggerScore;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLog {

    public static final String NAME = "_EventLog";

    private final Context context;

    public EventLog(Context context){
        this.context = context;
    }

    @JavascriptInterface
    public String events(String tagName, int daysSince) throws ConditionException, JSONException {
        int tagCode = android.util.EventLog.getTagCode(tagName);
        // getTagCode returns -1 for a tag name the system does not know.
        if (tagCode == -1) {
            throw new ConditionException("Tag name: " + tagName + " not found!");
        }
        Bundle args = new Bundle();
        args.putIntArray("tags", new int[]{tagCode});
        Bundle result = PrivilegedProvider.callPrivileged(context, "EventLog.readEvents", args);
        String[] data = result.getStringArray("data");
        JSONArray events = new JSONArray();
        long[] timestamps = result.getLongArray("timeNanos");
        // If either array is missing the result is "[]". Arrays of unequal length cannot be
        // paired, so they raise ConditionException.
        if (data == null ||timestamps == null) {
            return events.toString();
        }
        if (data.length != timestamps.length) {
            throw new ConditionException(
                    "Array size mismatch, data " + data.length + ", timeNanos " + timestamps.length);
        }
        // Unlike Contribution, a daysSince of -1 gets no special handling here and goes straight
        // to millisSince.
        long millis = TriggerScore.millisSince(TimeUnit.DAYS, daysSince);
        for (int i = 0; i < data.length; i++) {
            // Nanoseconds are truncated to milliseconds before the inclusive comparison with the
            // cutoff, e.g. 1,500,999,999 ns becomes 1,500 ms.
            long timestampMillis = TimeUnit.NANOSECONDS.toMillis(timestamps[i]);
            if (timestampMillis >= millis) {
                JSONObject event = new JSONObject();
                event.put("timestamp", timestampMillis);
                event.put("data", data[i]);
                events.put(event);
            }
        }
        return events.toString();
    }


}
