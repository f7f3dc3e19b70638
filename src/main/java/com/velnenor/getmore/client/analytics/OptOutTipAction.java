package com.velnenor.getmore.client.analytics;

/**
 * Constant names become part of the optOutTipAction screen name, so renaming one changes
 * analytics.
 */
public enum OptOutTipAction {

    KEEP_IT, // Keep showing the tip
    STOP_SHOWING // Stop showing the tip

}
