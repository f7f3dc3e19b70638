/*
 * Sends GET and POST requests whose HTTPS connections trust only the CA held in the asset key
 * store. The constructor builds the SSL socket factory once and reuses it for every request. Each
 * public method opens a connection with a one-minute timeout. It sets the factory only when the
 * URL is HTTPS and hands off to a helper that finishes the exchange. That helper always
 * disconnects. A TLS handshake failure becomes a SyncException, and other IOExceptions pass
 * through unchanged.
 */
package com.velnenor.getmore.client.network;

import android.content.Context;

import com.velnenor.getmore.client.util.FileUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * A custom HTTP client that uses our own specific SSL certificates as trusted
 * authorities.
 */
class SslHttpClient {

    /**
     * One minute is 60000 ms, which fits in an int. It is used for both the connect and read
     * timeouts.
     */
    private static final int TIMEOUT_MILLIS = (int) TimeUnit.MINUTES.toMillis(1);

    private final SSLSocketFactory mSocketFactory;
    private final CertificateStore mCertificateStore = new CertificateStore();

    SslHttpClient(Context c) throws SyncException {
        // Field initializers run before the constructor body, so mCertificateStore is already set
        // when buildSslContext uses it.
        SSLContext sslContext = buildSslContext(c);
        mSocketFactory = sslContext.getSocketFactory();
    }

    /**
     * The status code is read after writing because getResponseCode completes the request. The
     * stream is closed when the inner try exits, before the finally block disconnects.
     */
    private int sendBody(HttpURLConnection connection, byte[] body) throws SyncException, IOException {
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
                return connection.getResponseCode();
            }
        } catch (SSLHandshakeException e) {
            throw new SyncException(e.toString(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The body is read only for 200. For any other code, such as 304 after an If-None-Match,
     * result stays null. getHeaderFieldInt returns 0 when a header is missing or not numeric.
     */
    private DownloadResponse readResponse(HttpURLConnection connection) throws SyncException, IOException {
        try {
            final int responseCode = connection.getResponseCode();
            byte[] result = null;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result = FileUtils.readStream(connection.getInputStream());
            }

            String etag = connection.getHeaderField("ETag");
            int minAppVer = connection.getHeaderFieldInt("Min-App-Version", 0);
            int minSerVer = connection.getHeaderFieldInt("Min-Service-Version", 0);
            int percentage = connection.getHeaderFieldInt("DP-Upload-Sample-Rate", 0);

            return new DownloadResponse(result, responseCode, etag, minAppVer, minSerVer,
                    percentage);
        } catch (SSLHandshakeException e) {
            throw new SyncException(e.toString(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The trust managers are built only from the loaded key store, so servers are accepted only if
     * they chain to its certificate. Null key managers mean no client certificate is offered, and
     * a null SecureRandom selects the default source.
     */
    private SSLContext buildSslContext(Context context) throws SyncException {
        try {
            KeyStore storedKeyStore = mCertificateStore.loadKeyStore(context);

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            trustManagerFactory.init(storedKeyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

            return sslContext;
        } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException e) {
            throw new SyncException(e.toString(), e);
        }
    }

    private URLConnection openGetConnection(URL url, String etag) throws IOException {
        URLConnection connection = url.openConnection();
        // Without output enabled, HttpURLConnection sends GET.
        connection.setDoOutput(false);
        if (etag != null) {
            // With the last ETag sent, the server can answer 304 and skip the body when content is
            // unchanged.
            connection.setRequestProperty("If-None-Match", etag);
        }

        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);

        return connection;
    }

    private URLConnection openPostConnection(URL url, String mime) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setRequestProperty("Content-Type", mime);
        // Enabling output makes HttpURLConnection switch the request method to POST.
        connection.setDoOutput(true);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);

        return connection;
    }

    /**
     * Executes a HTTP post to the specified url.
     * @param url the page to fetch.
     * @param mime content-type to post
     * @param data what to post
     * @return the HTTP response code
     * @throws SyncException on SSL handshake failure
     */
    int post(URL url, String mime, byte[] data) throws SyncException, IOException {
        // For http and https URLs, openConnection returns an HttpURLConnection. A plain http URL
        // fails the instanceof check and keeps the default socket factory.
        HttpURLConnection connection = (HttpURLConnection) openPostConnection(url, mime);
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(mSocketFactory);
        }

        return sendBody(connection, data);
    }

    /**
     * Executes a HTTP GET request for the specified url.
     * @param url the page to fetch.
     * @return a DownloadResponse object with data from the response
     * @throws SyncException on SSL handshake failure
     */
    DownloadResponse get(URL url, String etag) throws SyncException, IOException {
        HttpURLConnection connection = (HttpURLConnection) openGetConnection(url, etag);
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(mSocketFactory);
        }

        return readResponse(connection);
    }
}
