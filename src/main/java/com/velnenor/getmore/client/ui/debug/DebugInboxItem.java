package com.velnenor.getmore.client.ui.debug;

import android.content.Context;

import com.velnenor.getmore.client.ui.inbox.InboxCard;

/**
 * Inbox card for the debug list. It carries the trigger reason and the condition alongside the
 * normal card fields.
 */
public class DebugInboxItem extends InboxCard {

    public final String tag;

    /**
     * Creates a debug inbox card.
     *
     * @param id Identifier to distinguish the cards
     * @param name Card name
     * @param imagepath Image of the card
     * @param conditionData Condition data of the card, or null
     * @param title Card title
     * @param featured Whether the card is featured
     * @param showTime Whether the timestamp label is shown
     * @param context Context
     * @param reason The reason behind the triggering event of this card
     * @param condition The condition context of the card
     */
    public DebugInboxItem(final long id, final String name, final String imagepath,
            final String conditionData, final String title, final boolean featured,
            final boolean showTime, final Context context, final String reason,
            final String condition) {
        super(id, name, imagepath, conditionData, title, featured, showTime, context);
        // The time label shows the trigger reason instead of a timestamp, and tag keeps the
        // condition text.
        this.timeText = reason;
        tag = condition;
    }

}
