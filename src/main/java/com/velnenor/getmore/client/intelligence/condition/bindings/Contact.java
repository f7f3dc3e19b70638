/*
 * Gives JavaScript callers a count of ICE contacts, read through PrivilegedProvider from an
 * "ice_contacts" path under the contacts content URI, and a check whether that count can be
 * obtained. Below Android N, supportsIceContacts depends on iceContactsCount and treats any
 * failure of that query as no support.
 */
package com.velnenor.getmore.client.intelligence.condition.bindings;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.webkit.JavascriptInterface;

import com.velnenor.getmore.client.intelligence.script.ConditionException;
import com.velnenor.getmore.client.util.PrivilegedProvider;

public class Contact {

    public static final String NAME = "_Contact";

    private final Context context;

    public Contact(Context context){
        this.context = context;
    }

    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.M)
    public int iceContactsCount() throws ConditionException {
        // The single "_count" column asks the provider for a row count rather than the contact
        // rows. A null cursor becomes a ConditionException.
        try (Cursor cursor = PrivilegedProvider.queryByUri(context, iceContactsUri, new String[]{"_count"}, null, null, null)) {
            if (cursor == null) {
                throw new ConditionException("Failed getting ICE contacts");
            }
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @JavascriptInterface
    public boolean supportsIceContacts() {
        // From N onward support is assumed without any query. Below N the query is tried, and any
        // exception, including ConditionException, gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        }
        try {
            iceContactsCount();
            return true;
        } catch (Exception ignored) {

        }
        return false;
    }

    private static final Uri iceContactsUri =
            Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "ice_contacts");
}
