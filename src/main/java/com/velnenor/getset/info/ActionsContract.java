package com.velnenor.getset.info;

import android.net.Uri;

/**
 * Contract for GetSet actions.
 */
public class ActionsContract {
    /**
     * Authority Uri for actions.
     */
    public static final Uri actionsUri = Uri.parse("content://com.velnenor.getset.info/actions");
}
