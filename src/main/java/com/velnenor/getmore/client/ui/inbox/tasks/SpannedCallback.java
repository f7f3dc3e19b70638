package com.velnenor.getmore.client.ui.inbox.tasks;

import com.velnenor.getmore.client.ui.inbox.InboxHost;

/**
 * Callback for receiving built strings.
 */
public interface SpannedCallback extends InboxHost {

    /**
     * Called on the main thread with the built strings.
     *
     * @param result the strings built for the banner
     */
    void onSpannedReady(SpannedResult result);

}
