package com.velnenor.getmore.provider.internal;

import android.net.Uri;

/**
 * Contract for contribution state storage.
 */
public class ContributionStateContract {
    /**
     * Authority Uri for contribution state storage.
     */
    public static final Uri contributionStateUri =
            Uri.parse("content://com.velnenor.getmore.internal/contribution/state");
}
