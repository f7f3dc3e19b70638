/*
 * Reads contribution records from two content provider URIs: one holds timestamped events, the
 * other a latest-state value per package and event name. Each method builds a parameterized
 * selection on package and name, and the event queries also require a timestamp above a given
 * limit. queryEntriesSince returns its open cursor, so the caller must close it. The other two
 * methods close their cursors and return plain values.
 */
package com.velnenor.getmore.client.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.getmore.provider.internal.ContributionEventContract;
import com.velnenor.getmore.provider.internal.ContributionStateContract;

public class ContentQueries {

    public static Cursor queryEntriesSince(Context context, String appPackage, String event,
                                           long timeLimit) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{
                "timestamp",
                "data"
        };
        // The timestamp test is strict, so a row stamped exactly at timeLimit is left out; for
        // example, timeLimit 1000 skips a row at 1000.
        String selection = "package=? AND name=? AND timestamp>?";
        // Selection arguments must be strings, so timeLimit is turned into one by concatenating it
        // with an empty string.
        String[] selectionArgs = new String[]{appPackage, event, "" + timeLimit};
        String sortOrder = "timestamp DESC";
        return cr.query(ContributionEventContract.contributionEventUri, projection, selection,
            selectionArgs, sortOrder);
    }

    public static String getLatestData(Context context, String appPackage, String event) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = {"data"};
        String selection = "package=? AND name=?";

        try (Cursor cursor = cr.query(ContributionStateContract.contributionStateUri, projection,
            selection, new String[]{appPackage, event}, null)
        ) {
            // Only the first matching row is read; a null cursor or no match falls through to the
            // null return below.
            if (cursor != null && cursor.moveToNext()) {
                int idxData = cursor.getColumnIndexOrThrow("data");
                return cursor.getString(idxData);
            }
        }

        return null;
    }

    public static long countEntriesSince(Context context, String appPackage, String event,
                                         long timeLimit) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{"count(*)"};
        String selection = "package=? AND name=? AND timestamp>?";
        String[] selectionArgs = new String[]{appPackage, event, "" + timeLimit};
        String sortOrder = null;
        try (Cursor cursor = cr.query(ContributionEventContract.contributionEventUri, projection,
            selection, selectionArgs, sortOrder)) {
            // A count(*) query yields a single row; a null or empty cursor gives 0.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
            return 0;
        }
    }
}
