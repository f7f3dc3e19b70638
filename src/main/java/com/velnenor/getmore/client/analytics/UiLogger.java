package com.velnenor.getmore.client.analytics;

import com.google.android.gms.tagmanager.DataLayer;
import com.velnenor.getmore.analytics.TagManagerTracker;

/**
 * Package-private helpers that send screen views to Tag Manager only; they never write a data
 * platform event.
 */
public final class UiLogger {

    /**
     * Push a screen view to Tag Manager.
     * @param text the screen name
     */
    static void logEvent(String text) {
        TagManagerTracker.pushScreenView(text, null, false);
    }

    /**
     * Push a screen view to Tag Manager together with a message name.
     * @param action the screen name
     * @param message the message name
     */
    static void logEventWithMessage(String action, String message) {
        // The message name travels in the data layer map under getmore-messageName, not in the
        // screen name.
        TagManagerTracker.pushScreenView(action, DataLayer.mapOf("getmore-messageName", message), false);
    }

}
