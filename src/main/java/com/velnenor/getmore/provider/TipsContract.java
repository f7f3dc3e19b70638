package com.velnenor.getmore.provider;

import android.net.Uri;

/**
 * Contract for retrieving data for GetMore tips.
 */
public class TipsContract {
    /**
     * Authority Uri for querying information about enabled tips.
     */
    public static final Uri enabledTipsUri = Uri.parse("content://com.velnenor.getmore.manage/enabled/tips");
}
