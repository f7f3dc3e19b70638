package com.velnenor.getmore.client.network;

/**
 * Immutable result of a download. For 403 and 501 manifest responses, SyncTask stores optIn and
 * retryAfter as minimum app and service versions.
 */
public class DownloadResponse {
    public final byte[] body;
    public final int statusCode;
    public final String etag;
    public final int optIn;
    public final int retryAfter;
    public final int sampleRate;

    public DownloadResponse(byte[] body, int statusCode, String etag, int optIn, int retryAfter,
            int sampleRate) {
        this.body = body;
        this.statusCode = statusCode;
        this.etag = etag;
        this.optIn = optIn;
        this.retryAfter = retryAfter;
        this.sampleRate = sampleRate;
    }
}
