/*
 * Checked exception for sync failures, carrying a detail message and a cause.
 */
package com.velnenor.getmore.client.network;

public class SyncException extends Exception {
    public SyncException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
