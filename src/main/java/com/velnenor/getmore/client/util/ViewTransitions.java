package com.velnenor.getmore.client.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.transition.Fade;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for transitions of views.
 *
 */
public class ViewTransitions {

    /**
     * Make animation options bundle for transition. The status bar, navigation bar and action bar
     * of the decor view are added to the transition set when the window has them.
     *
     * @param activity Activity to get the view to animate.
     * @param viewToAnimate Shared view of the transition.
     * @return Options bundle to give in parameter of startActivity.
     */
    public static Bundle makeTransitionOptions(final Activity activity, final View viewToAnimate) {
        // The system bar backgrounds belong to the decor view rather than the content layout, so
        // they are looked up there.
        View decor = activity.getWindow().getDecorView();

        View statusBar = decor.findViewById(android.R.id.statusBarBackground);
        View navigationBar = decor.findViewById(android.R.id.navigationBarBackground);
        // The action bar container is looked up by its name in the "android" package instead of by
        // a constant id.
        View actionBar = decor.findViewById(activity.getResources()
                .getIdentifier("action_bar_container", "id", "android"));

        // Bars the window lacks (hardware buttons, fullscreen, no action bar) are left out.
        List<Pair<View, String>> pairs = new ArrayList<>();
        pairs.add(Pair.create(viewToAnimate, viewToAnimate.getTransitionName()));
        if (statusBar != null) {
            pairs.add(Pair.create(statusBar, statusBar.getTransitionName()));
        }
        if (navigationBar != null) {
            pairs.add(Pair.create(navigationBar, navigationBar.getTransitionName()));
        }
        // Add default transition for action bar
        if (actionBar != null) {
            pairs.add(Pair.create(actionBar, new Fade().getName()));
        }
        return ActivityOptions.makeSceneTransitionAnimation(activity, pairs.toArray(new Pair[0]))
                .toBundle();
    }

    /**
     * Change animations are switched only on a SimpleItemAnimator; any other animator type is left
     * unchanged.
     */
    public static void setAnimationsEnabled(RecyclerView view, boolean enabled) {
        RecyclerView.ItemAnimator animator = view.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(enabled);
        }
    }
}
