package com.velnenor.getmore.provider.internal;

import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;

/**
 * A proxy for performing queries on system/protected Uris.
 */
public class SystemQueryContract {
    /**
     * Length of the Uri building string "content://com.velnenor.getmore.internal/system/query/".
     */
    private static final int queryPrefixLength =
            "content://com.velnenor.getmore.internal/system/query/".length();
    /**
     * System/protected Uris for queries.
     */
    public static final Uri[] systemQueryUris = {
            CallLog.Calls.CONTENT_URI,
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "ice_contacts"),
            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "*"),
            Uri.withAppendedPath(ContactsContract.PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI, "*"),
            Uri.parse("content://com.sonyericsson.alarm/alarm"),
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.INTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.INTERNAL_CONTENT_URI,
    };

    /**
     * Transform a system/protected Uri to an Uri for querying it.
     *
     * @param origin System/protected Uri.
     * @return The proxied query Uri.
     */
    public static Uri buildQueryUri(Uri origin) {
        String stringUri = origin.toString();
        String toParse = stringUri.substring(UriPrefix.contentSchemeLength);
        // The capacity equals the final length, so the builder never grows.
        StringBuilder builder = new StringBuilder(queryPrefixLength + toParse.length());
        builder.append("content://com.velnenor.getmore.internal/system/query/").append(toParse);
        return Uri.parse(builder.toString());
    }
}
