/*
 * Holds the outcome of one download as public final fields set once in the constructor.
 * SyncManager reads statusCode and body, and SyncTask also uses etag to record the manifest
 * version and sampleRate to update upload sampling.
 */
package com.velnenor.getmore.client.network;

/**
 * Immutable result of a download. For 403 and 501 manifest responses, SyncTask stores
 * minAppVersion and minServiceVersion.
 */
public class DownloadResponse {
    public final byte[] body;
    public final int statusCode;
    public final String etag;
    public final int minAppVersion;
    public final int minServiceVersion;
    public final int sampleRate;

    public DownloadResponse(byte[] body, int statusCode, String etag, int minAppVersion,
            int minServiceVersion, int sampleRate) {
        this.body = body;
        this.statusCode = statusCode;
        this.etag = etag;
        this.minAppVersion = minAppVersion;
        this.minServiceVersion = minServiceVersion;
        this.sampleRate = sampleRate;
    }
}
