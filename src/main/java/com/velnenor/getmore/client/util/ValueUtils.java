/*
 * Normalizes null or empty strings and byte arrays, either mapping them to null or rejecting them
 * with an IOException naming the missing value.
 */
package com.velnenor.getmore.client.util;

import java.io.IOException;

public class ValueUtils {
    public static String emptyToNull(final String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    public static String requireNonEmpty(final String name, final String value)
            throws IOException {
        if (value == null || value.isEmpty()) {
            // For example, name "token" gives the message "token undefined".
            throw new IOException(name + " undefined");
        }
        return value;
    }

    public static byte[] requireNonEmptyBytes(final String name, final byte[] value)
            throws IOException {
        if (value == null || value.length == 0) {
            throw new IOException(name + " undefined");
        }
        return value;
    }

    public static byte[] emptyBytesToNull(final byte[] bytes) {
        return bytes == null || bytes.length == 0 ? null : bytes;
    }
}
