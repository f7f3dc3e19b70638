package com.velnenor.getmore.client.analytics;

/**
 * Constant names are sent as analytics labels, so renaming one changes stored data in both sinks.
 */
public enum OptOutFeedback {

    // These names are sent as analytics labels.
    LIKE, NOT_RELEVANT, OPT_OUT

}
