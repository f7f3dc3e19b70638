/*
 * Hides the feedback panel when its slide-out ends. animateFeedback attaches this listener only to
 * the hide animation and makes the panel VISIBLE before starting it, so GONE is applied after the
 * slide has played.
 */
package com.velnenor.getmore.client.ui;

import android.view.View;
import android.view.animation.Animation;

@SuppressWarnings("javadoc")
class HideAnimationListener implements Animation.AnimationListener {

    final TipCardActivity activity;

    /**
     * @param activity the card activity to attach to listener
     */
    HideAnimationListener(TipCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.mFeedbackHolderView.setVisibility(View.GONE);
    }

}
