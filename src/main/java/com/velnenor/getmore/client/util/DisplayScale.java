/*
 * Computes the ratio of the device's stable density to its current density. That ratio scales
 * dimension resources and the illustration view's height. Below API 24 the ratio is fixed at 1,
 * which leaves dimensions unchanged.
 */
package com.velnenor.getmore.client.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velnenor.getmore.client.R;

public final class DisplayScale {

    public static float getDensityScale(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // For example, a stable 420 dpi with a current 560 dpi gives 0.75, shrinking
            // dimensions when the display density setting is raised.
            return DisplayMetrics.DENSITY_DEVICE_STABLE / (float) displayMetrics.densityDpi;
        }
        return 1.0f;
    }

    public static float getScaledDimension(Context context, int resId) {
        return context.getResources().getDimension(resId) * getDensityScale(context);
    }

    public static void fitIllustrationHeight(Context context, View illustrationView) {
        float scale = DisplayScale.getDensityScale(context);
        // At a ratio of exactly 1 the view keeps its layout; otherwise, new FrameLayout params
        // with match-parent width replace the existing ones.
        if (scale != 1.0f) {
            int scaledIllustrationHeight = (int)DisplayScale.getScaledDimension(context, R.dimen.illustration_height);
            illustrationView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                scaledIllustrationHeight));
        }
    }
}
