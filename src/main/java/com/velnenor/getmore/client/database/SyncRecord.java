/*
 * Holds one sync's outcome in final fields set once in the constructor. Nothing here checks locale
 * or etag for null.
 */
package com.velnenor.getmore.client.database;

/**
 * Immutable state of the last complete sync: its locale, the manifest etag and the time it ended.
 */
public class SyncRecord {
    public final String locale;
    public final String manifestEtag;
    public final long syncTime;

    public SyncRecord(String locale, String manifestEtag, long syncTime) {
        this.locale = locale;
        this.manifestEtag = manifestEtag;
        this.syncTime = syncTime;
    }
}
