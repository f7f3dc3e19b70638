package com.velnenor.getmore.client.ui.inbox.tasks;

import com.velnenor.getmore.client.ui.inbox.InboxHost;

/**
 * 생성된 스트링을 수신하기 위한 콜백.
 * Callback for receiving built strings.
 */
public interface SpannedCallback extends InboxHost {

    /**
     * 메인 스레드에서 빌드된 스트링과 함께 호출된다.
     * Called on the main thread with the built strings.
     *
     * @param bannerExtra 배너를 위해 빌드된 스트링 결과
     */
    void onSpannedReady(SpannedResult bannerExtra);

}
