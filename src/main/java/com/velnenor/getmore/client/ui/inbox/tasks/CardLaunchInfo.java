package com.velnenor.getmore.client.ui.inbox.tasks;

import android.os.Bundle;

/**
 * Info needed for launching cards that use a template.
 */
public class CardLaunchInfo {

    /**
     * Extras bundle
     */
    public final Bundle extras;

    /**
     * Card identifier
     */
    public final String cardId;

    /**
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
