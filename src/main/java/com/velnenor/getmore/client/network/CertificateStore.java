/*
 * Loads one CA certificate from the app's assets and puts it in an Android key store, from which
 * network code builds its trust managers. The static field is checked first, and a non-null value
 * there is returned without reading the asset. Otherwise the certificate is parsed as X.509 and
 * added under a single entry, and any checked failure is reported as a SyncException.
 */
package com.velnenor.getmore.client.network;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

class CertificateStore {

    /**
     * Static, so every CertificateStore instance sees the same value. Volatile makes a write from
     * one thread visible to readers on others.
     */
    private static volatile KeyStore mCachedKeyStore = null;

    /**
     * @param context to use when loading assets
     * @return an initialized key store.
     * @throws SyncException on failure to load or parse the certificates
     */
    final KeyStore loadKeyStore(Context context) throws SyncException {
        if (mCachedKeyStore == null) {
            try {
                AssetManager assets = context.getAssets();

                // Try-with-resources closes both streams, including when parsing throws.
                try (InputStream caInput = assets.open("DigiCertCA.crt");
                        InputStream bufferedInput = new BufferedInputStream(caInput)) {
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    Certificate digiCertCa = certificateFactory.generateCertificate(bufferedInput);

                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    // A KeyStore must be loaded before use, or setCertificateEntry throws
                    // KeyStoreException; null arguments give an empty store.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("", digiCertCa);
                    return keyStore;
                }
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException |
                    IOException e) {
                // All four checked exception types are folded into SyncException, so callers
                // handle one type.
                throw new SyncException(e.toString(), e);
            }
        } else {
            return mCachedKeyStore;
        }
    }
}
