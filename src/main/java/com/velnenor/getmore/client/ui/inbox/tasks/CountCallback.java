package com.velnenor.getmore.client.ui.inbox.tasks;

import com.velnenor.getmore.client.ui.inbox.InboxHost;

/**
 * Receives the card count on the main thread. The count is null on failure or when the task
 * skipped the query.
 */
public interface CountCallback extends InboxHost {

    /**
     * Called on the main thread with the card count.
     *
     * @param count the count to deliver, null on failure
     */
    void onCountReady(Integer count);
}
