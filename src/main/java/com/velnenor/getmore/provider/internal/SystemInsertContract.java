package com.velnenor.getmore.provider.internal;

import android.net.Uri;
import android.provider.Settings;

/**
 * A proxy for performing inserts on system/protected Uris.
 */
public class SystemInsertContract {
    /**
     * Length of the Uri building string "content://com.velnenor.getmore.internal/system/insert/".
     */
    private static final int insertPrefixLength =
            "content://com.velnenor.getmore.internal/system/insert/".length();
    /**
     * System/protected Uris for insert.
     */
    public static final Uri[] systemUris = {
            Settings.Global.CONTENT_URI,
            Settings.Secure.CONTENT_URI,
            Settings.System.CONTENT_URI
    };

    /**
     * Transform a system/protected Uri to an Uri for inserting data on it.
     *
     * @param origin The system/protected Uri.
     * @return The proxied insert Uri.
     */
    public static Uri buildInsertUri(Uri origin) {
        String stringUri = origin.toString();
        String toParse = stringUri.substring(UriPrefix.contentSchemeLength);
        // The capacity equals the exact length of the result.
        StringBuilder builder = new StringBuilder(insertPrefixLength + toParse.length());
        builder.append("content://com.velnenor.getmore.internal/system/insert/").append(toParse);
        return Uri.parse(builder.toString());
    }
}
