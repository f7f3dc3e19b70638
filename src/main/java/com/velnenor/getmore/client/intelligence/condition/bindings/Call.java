/*
 * Lets condition scripts count recent call-log entries of one type through a single aggregate
 * query.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.intelligence.script.ConditionException;
import com.velnenor.getmore.client.util.PrivilegedProvider;

/**
 * JavaScript condition bindings for the call log.
 */
public class Call {

    public static final String NAME = "_Call";

    private final Context context;

    public Call(Context context) {
        this.context = context;
    }

    /**
     * Counts the calls of a CallLog.Calls type (1 incoming, 2 outgoing, 3 missed, ...) made in the
     * last daysBack days. A null cursor becomes a ConditionException.
     */
    @JavascriptInterface
    public int count(int type, int daysBack) throws ConditionException {
        // The cutoff is daysBack whole days before now, e.g. daysBack 7 gives now minus 604800000
        // ms. The multiply is done in long so large day counts do not overflow int.
        long since = System.currentTimeMillis() - daysBack * 86400000L;
        // The "_count" projection asks the provider for one row holding the number of matches.
        // try-with-resources closes the cursor on every path and accepts a null cursor.
        try (Cursor cursor = PrivilegedProvider.queryByUri(context, CallLog.Calls.CONTENT_URI,
                new String[]{"_count"}, "type=? AND date>?",
                new String[]{String.valueOf(type), String.valueOf(since)}, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new ConditionException("Failed getting calls");
            }
            return cursor.getInt(0);
        }
    }
}
