package com.velnenor.getmore.client.ui.inbox.tasks;

import com.velnenor.getmore.client.ui.inbox.InboxHost;

/**
 * Receives the card count on the main thread. The count is null on failure or when the task
 * skipped the query.
 */
public interface CountCallback extends InboxHost {

    /**
     * 메인 스레드에서 카드 count와 함께 호출된다.
     * Called on the main thread with the card count.
     *
     * @param integer 전달할 count (실패한 경우에는 null)
     */
    void onCountReady(Integer integer);
}
