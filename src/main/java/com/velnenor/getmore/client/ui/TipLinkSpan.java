package com.velnenor.getmore.client.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import com.velnenor.getmore.client.analytics.UserEvents;

/**
 * A tappable link in a tip card's text that runs a card action for its target.
 */
class TipLinkSpan extends ClickableSpan {

    final TipCardActivity activity;
    private final String target;

    public TipLinkSpan(TipCardActivity activity, String target) {
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void onClick(View widget) {
        activity.runCardAction(target);
        // Logs the card's message name, not the target string of this span.
        UserEvents.logCardLink(activity.mMessageName);
    }
}
