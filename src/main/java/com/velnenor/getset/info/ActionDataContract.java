package com.velnenor.getset.info;

import android.net.Uri;

/**
 * Contract for GetSet actions data.
 */
public class ActionDataContract {
    /**
     * Authority Uri for actions data.
     */
    public static final Uri actionDataUri = Uri.parse("content://com.velnenor.getset.info/actions/data");
}
