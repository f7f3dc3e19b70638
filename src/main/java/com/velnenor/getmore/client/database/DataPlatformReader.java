package com.velnenor.getmore.client.database;

import android.database.Cursor;

import com.velnenor.getmore.client.analytics.RawEvent;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to combine and decode data stored inside the dataplatform table.
 */
public final class DataPlatformReader {

    /**
     * Reads and combines event data inside the dataplatform table.
     *
     * @param table The dataplatform table.
     * @return A new {@link RawEvent} holding all payloads and the latest timestamp.
     * @throws UnsupportedEncodingException if UTF-8 is unsupported.
     * @throws JSONException                on JSONDecoding failures.
     */
    public static RawEvent readAllPayloads(DataPlatformTable table)
            throws UnsupportedEncodingException, JSONException {
        JSONArray events = new JSONArray();
        long lastTimestamp = 0L;

        try (Cursor cursor = table.query(null, null, null, "timestamp DESC")) {
            int idxData = cursor.getColumnIndexOrThrow("data");
            int idxTimestamp = cursor.getColumnIndexOrThrow("timestamp");

            // Rows arrive newest first, so the first row holds the latest timestamp. It is parsed
            // because the column is TEXT.
            while (cursor.moveToNext()) {
                // A first row whose timestamp is 0 leaves the value 0, so the next row's timestamp
                // is taken instead.
                if (lastTimestamp == 0) {
                    lastTimestamp = Long.parseLong(cursor.getString(idxTimestamp));
                }
                // Each blob must hold a UTF-8 JSON object. One bad row throws and aborts the whole
                // read.
                JSONObject json = new JSONObject(new String(cursor.getBlob(idxData), "UTF-8"));
                events.put(json);
            }
        }
        // With no rows, the result has timestamp 0, empty bytes and count 0. Otherwise it is one
        // JSON array of all payloads.
        return new RawEvent(lastTimestamp, events.length() == 0 ? new byte[0]
                : events.toString().getBytes("UTF-8"), events.length());
    }

    /**
     * Writes payload data to the dataplatform table.
     *
     * @param table          The dataplatform table.
     * @param payloadTimestamp The timestamp.
     * @param payloadJson        The event object.
     * @throws UnsupportedEncodingException If UTF-8 is unsupported.
     */
    public static void writePayload(DataPlatformTable table, long payloadTimestamp, JSONObject payloadJson)
            throws UnsupportedEncodingException {
        table.insertRecord(payloadTimestamp, payloadJson.toString().getBytes("UTF-8"));
    }
}
