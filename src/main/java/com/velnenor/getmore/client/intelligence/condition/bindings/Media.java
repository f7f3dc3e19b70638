/*
 * Counts entries in the MediaStore image, video and audio tables, read through PrivilegedProvider,
 * for JavaScript callers. imageCount and videoCount pick the external or internal content URI and
 * hand it to countInRange, which filters by mime type and a date-taken window. stats gives
 * unfiltered totals from countAll as a JSON object with images, audios and videos keys.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.util.PrivilegedProvider;
import com.velnenor.getmore.client.util.TriggerScore;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Media {

    private final Context context;

    public static final String NAME = "_Media";

    public Media(Context context){
        this.context = context;
    }

    //Counts the media of the given mime type taken between one day offset
    //and another day offset
    @JavascriptInterface
    public int imageCount(boolean external, String mimeType, int daysSinceStart, int daysSinceEnd) {
        if (external) {
            return countInRange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mimeType, daysSinceStart, daysSinceEnd);
        } else {
            return countInRange(MediaStore.Images.Media.INTERNAL_CONTENT_URI, mimeType, daysSinceStart, daysSinceEnd);
        }
    }

    @JavascriptInterface
    public int videoCount(boolean external, String mimeType, int daysSinceStart, int daysSinceEnd) {
        if (external) {
            return countInRange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mimeType, daysSinceStart, daysSinceEnd);
        } else {
            return countInRange(MediaStore.Video.Media.INTERNAL_CONTENT_URI, mimeType, daysSinceStart, daysSinceEnd);
        }
    }

    //Get overall data statistics
    @JavascriptInterface
    public String stats(boolean external) throws JSONException {
        // Each of the three counts is a separate provider query.
        JSONObject stats = new JSONObject();
        if (external) {
            stats.put("images", countAll(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
            stats.put("audios", countAll(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI));
            stats.put("videos", countAll(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        } else {
            stats.put("images", countAll(MediaStore.Images.Media.INTERNAL_CONTENT_URI));
            stats.put("audios", countAll(MediaStore.Audio.Media.INTERNAL_CONTENT_URI));
            stats.put("videos", countAll(MediaStore.Video.Media.INTERNAL_CONTENT_URI));
        }
        return stats.toString();
    }

    private int countAll(Uri uri) {
        // The raw "count(*)" projection asks the provider for one row holding the count instead of
        // the rows themselves. A null cursor, or a cursor with no row, counts as 0.
        try (Cursor cursor = PrivilegedProvider.queryByUri(context, uri, new String[]{"count(*)"}, null, null, null)) {
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        }
        return 0;
    }

    /**
     * The window is open at the start and closed at the end: DATE_TAKEN must be greater than the
     * daysSinceStart bound and at most the daysSinceEnd bound. The mime type is compared for
     * equality with MIME_TYPE.
     */
    private int countInRange(Uri uri, String mimeType, int daysSinceStart, int daysSinceEnd) {
        // Both bounds come from the same conversion. For any row to match, sinceMillis must be
        // below untilMillis; if it is not, the selection matches nothing and the count is 0.
        long sinceMillis = TriggerScore.millisSince(TimeUnit.DAYS, daysSinceStart);
        long untilMillis = TriggerScore.millisSince(TimeUnit.DAYS, daysSinceEnd);
        // The arguments are bound in the order of the placeholders below: mime type, then the
        // lower bound, then the upper bound.
        String[] args = { mimeType, String.valueOf(sinceMillis), String.valueOf(untilMillis) };
        // The column constants come from MediaStore.Images.Media, and the same selection is used
        // for video URIs.
        String sel = MediaStore.Images.Media.MIME_TYPE + "=? AND " +
                MediaStore.Images.Media.DATE_TAKEN + ">? AND " +
                MediaStore.Images.Media.DATE_TAKEN + "<=?";
        try (Cursor cursor = PrivilegedProvider.queryByUri(context, uri, new String[]{"count(*)"}, sel, args, null)) {
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        }
        return 0;
    }

}
