package com.velnenor.getmore.client.analytics;

/**
 * Constants are stored lower-cased as the cloud category field, so renaming one changes stored
 * data.
 */
public enum CloudCategory {

    OK, // for positive logs
    COMPLETION, // for finished processes / tasks
    ERROR,
    NETWORK_ERROR,
    STATUS_ERROR,
    CONTENT_ERROR,
    EXCEPTION

}
