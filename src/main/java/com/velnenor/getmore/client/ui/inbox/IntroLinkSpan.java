/*
 * Replaces a URL link in the empty-inbox text. A click logs an analytics event and starts the
 * activity built by the owning adapter, ignoring the stored URL, and the link is drawn without its
 * underline.
 */
package com.velnenor.getmore.client.ui.inbox;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.velnenor.getmore.client.analytics.UserEvents;

/**
 * Link span without underline that opens the introduction app when clicked.
 */
class IntroLinkSpan extends URLSpan {
    final EmptyInboxAdapter owner;

    IntroLinkSpan(EmptyInboxAdapter owner, String url) {
        super(url);
        this.owner = owner;
    }

    @Override
    public void onClick(View widget) {
        UserEvents.logInboxIntroductionClicked();
        owner.context.startActivity(owner.createGetToKnowItIntent());
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // super applies the link color and underline first, and then the underline is removed
        // again.
        ds.setUnderlineText(false);
    }
}
