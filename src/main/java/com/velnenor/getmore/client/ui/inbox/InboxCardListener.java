package com.velnenor.getmore.client.ui.inbox;

import android.view.View;

/**
 * Callback for card events.
 */
public interface InboxCardListener {
    /**
     * Called when an expanded card has been clicked, or right after a card has been expanded.
     *
     * @param position      the card's position
     * @param inboxCard     the card
     * @param expandedImage the image contained in the card
     */
    void onImageClick(int position, InboxCard inboxCard, View expandedImage);

    /**
     * Called when the card view has been long pressed.
     *
     * @param inboxCard the card
     */
    void onItemLongClick(InboxCard inboxCard);
}
