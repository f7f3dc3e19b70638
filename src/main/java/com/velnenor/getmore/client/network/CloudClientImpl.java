/*
 * Implements CloudClient by turning request paths into https URLs and passing them to an
 * SslHttpClient. The constructor reads a download base and an upload base from string resources,
 * so the same relative path can reach different hosts for reads and writes. upload and download
 * each resolve their path against the matching base before calling the transport.
 */
package com.velnenor.getmore.client.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.velnenor.getmore.client.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class CloudClientImpl extends CloudClient {
    private final URL downloadUrlBase;
    private final URL uploadUrlBase;
    private final SslHttpClient transport;

    public CloudClientImpl(Context context) throws SyncException {
        String downloadUrlBaseStr = getDownloadUrlBase(context);
        String uploadUrlBaseString = getUploadUrlBase(context);

        try {
            downloadUrlBase = new URL(downloadUrlBaseStr);
        } catch (MalformedURLException e) {
            // A malformed configured base throws AssertionError, an unchecked error the
            // constructor does not declare.
            throw new AssertionError("Configured cloud_download_url_base is malformed: " +
                    downloadUrlBaseStr);
        }
        try {
            uploadUrlBase = new URL(uploadUrlBaseString);
        } catch (MalformedURLException e) {
            throw new AssertionError("Configured cloud_upload_url_base is malformed: " +
                    uploadUrlBaseString);
        }
        transport = new SslHttpClient(context);
    }

    private URL resolveUrl(String serviceUrl, URL urlBase) throws IOException {
        URL url;
        if (TextUtils.isEmpty(serviceUrl)) {
            throw new IOException("URL is null or empty");
        }
        // An absolute input is used as given and ignores the base, while a relative one is
        // resolved against the base by java.net.URL rules.
        if (isAbsoluteUrl(serviceUrl)) {
            url = new URL(serviceUrl);
        } else {
            url = new URL(urlBase, serviceUrl);
        }
        // Only https passes, whether the URL came from the base or from an absolute input.
        // MalformedURLException is an IOException, so callers that catch IOException also handle a
        // bad scheme.
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new MalformedURLException("Bad scheme for URL " + serviceUrl);
        }
        return url;
    }

    private boolean isAbsoluteUrl(String serviceUrl) {
        return serviceUrl.matches("\\w+:.*");
    }

    private String getDownloadUrlBase(Context context) {
        return context.getResources().getString(R.string.cloud_download_url_base);
    }

    private String getUploadUrlBase(Context context) {
        // user builds take the production upload base, and every other build type takes the
        // development one.
        return "user".equals(Build.TYPE)
                ? context.getResources().getString(R.string.prod_live_cloud_upload_url_base)
                : context.getResources().getString(R.string.dev_live_cloud_upload_url_base);
    }

    @Override
    public int upload(String urlPath, String mimeType, byte[] data)
            throws SyncException, IOException {
        URL url = resolveUrl(urlPath, uploadUrlBase);
        return transport.post(url, mimeType, data);
    }

    @Override
    public DownloadResponse download(String urlPath, String etag)
            throws SyncException, IOException {
        URL url = resolveUrl(urlPath, downloadUrlBase);
        return transport.get(url, etag);
    }
}
