package com.velnenor.getmore.provider.internal;

import android.net.Uri;

/**
 * Contract for contribution event storage.
 */
public class ContributionEventContract {
    /**
     * Authority Uri for contribution event storage.
     */
    public static final Uri contributionEventUri =
            Uri.parse("content://com.velnenor.getmore.internal/contribution/event");
}
