package com.velnenor.getmore.provider.internal;

import android.net.Uri;

/**
 * Authority of the internal GetMore provider.
 */
public class InternalAuthority {
    /**
     * Authority Uri for internal contracts.
     */
    public static final Uri authorityUri = Uri.parse("content://com.velnenor.getmore.internal");
}
