/*
 * Abstract client for the sync service. upload sends bytes with a MIME type and returns an int,
 * and download fetches a path with an optional etag; create always builds a CloudClientImpl.
 */
package com.velnenor.getmore.client.network;

import android.content.Context;

import java.io.IOException;

public abstract class CloudClient {
    public static CloudClient create(Context context) throws SyncException {
        return new CloudClientImpl(context);
    }

    public abstract int upload(String urlPath, String mimeType, byte[] data) throws SyncException,
            IOException;
    public abstract DownloadResponse download(String urlPath, String etag) throws SyncException,
            IOException;
}
