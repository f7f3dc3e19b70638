package com.velnenor.getmore.provider.internal;

/**
 * Uri prefix utility class.
 */
public class UriPrefix {
    /**
     * Length of the Uri prefix "content://".
     */
    static final int contentSchemeLength = "content://".length();
}
