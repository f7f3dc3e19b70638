package com.velnenor.getmore.client.ui.inbox.tasks;

import android.os.Bundle;

/**
 * 템플릿을 사용하여 카드를 시작하는데 필요한 정보.
 * Info needed for launching cards that use a template.
 */
public class CardLaunchInfo {

    /**
     * Extra bundle 정의
     * Extras bundle
     */
    public final Bundle extras;

    /**
     * 카드의 식별자
     * Card identifier
     */
    public final String cardId;

    /**
     * 카드가 dismissible 되었는지
     * Whether the card is dismissible
     */
    public final boolean dismissible;

    /**
     * Extras are null when the template could not be read or parsed.
     */
    public CardLaunchInfo(Bundle extras, String cardId, boolean dismissible) {
        this.extras = extras;
        this.cardId = cardId;
        this.dismissible = dismissible;
    }
}
