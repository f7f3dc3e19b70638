/*
 * Drives the cross-fade of the card illustration. Each tick of the animator from
 * TipCardActivity.startFadeIn sets the static image's alpha to one minus the animated value. While
 * the SVG view is still fully transparent and the value has moved past zero, it also asks the
 * scroll view to lay out again.
 */
package com.velnenor.getmore.client.ui;

import android.animation.ValueAnimator;
import android.view.View;

import com.velnenor.getmore.client.R;

@SuppressWarnings("javadoc")
class FadeUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    final TipCardActivity activity;

    /**
     * @param activity to attach to listener to
     */
    FadeUpdateListener(TipCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (animation == null) {
            // should not happen
            return;
        }
        // Cancels the animation once the activity is finishing or its views are gone, for example
        // after releaseSvg has set mSvgView to null.
        if (activity.mSvgView == null || activity.mImageView == null || activity.isFinishing()) {
            animation.cancel();
            return;
        }
        float value = (Float) animation.getAnimatedValue();
        boolean relayout = activity.mSvgView.getAlpha() == 0.0f && value > 0.0f;
        if (relayout) {
            View scrollView = activity.findViewById(R.id.scrollView);
            if (scrollView != null) {
                scrollView.requestLayout();
            }
        }
        activity.mImageView.setAlpha(1.0f - value);
    }

}
