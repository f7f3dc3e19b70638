/*
 * Narrows InboxActivity to an application context, a content resolver and a destroyed check, all
 * of which Activity already provides.
 */
package com.velnenor.getmore.client.ui.inbox;

import android.content.ContentResolver;
import android.content.Context;

public interface InboxHost {
    Context getApplicationContext();

    boolean isDestroyed();

    ContentResolver getContentResolver();
}
