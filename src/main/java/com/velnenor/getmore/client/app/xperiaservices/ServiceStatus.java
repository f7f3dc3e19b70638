package com.velnenor.getmore.client.app.xperiaservices;

/**
 * Possible states for presence of Xperia Services.
 */
public enum ServiceStatus {
    /** Not checked the install status yet, so we don't really know. */
    NOT_DETERMINED,
    /** Xperia Services was found. */
    FOUND,
    /** Xperia Services was not found. */
    NOT_FOUND,
}
