package com.velnenor.getset.info;

import android.content.ComponentName;

/**
 * Gives access to an activity where next action is suggested based on input.
 */
public interface SuggestActionComponent {
    /**
     * Component name of the SuggestActionActivity.
     */
    ComponentName suggestActivity = new ComponentName("com.velnenor.getset", "com.velnenor.getset.SuggestActionActivity");
}
