/*
 * Checks SHA256withRSA signatures on downloaded payloads using public keys bundled as raw
 * resources. The constructor loads the keys once into Signature objects that are ready to verify.
 * verify feeds the data in, tries the production key first, and then tries the stage key when one
 * was loaded. Message.parse and Resource.parse call verify before decoding anything.
 */
package com.velnenor.getmore.client.network;

import android.content.Context;
import android.os.Build;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.util.FileUtils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
    private final Signature prodSignature;
    private final Signature stageSignature;

    public SignatureVerifier(Context context) throws SignatureException {
        // On user builds only the production key is loaded, so data signed with the stage key
        // fails there; other builds accept either key.
        if (Build.TYPE.equals("user")) {
            prodSignature = loadSignature(context, R.raw.verify_prod);
            stageSignature = null;
        } else {
            prodSignature = loadSignature(context, R.raw.verify_prod);
            stageSignature = loadSignature(context, R.raw.verify_stage);
        }
    }

    /**
     * Any failure while reading or decoding the key becomes a SignatureException carrying the
     * cause's message, so construction fails instead of leaving a null Signature.
     */
    private Signature loadSignature(Context context, int id) throws SignatureException {
        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(
                    FileUtils.readStream(context.getResources().openRawResource(id)));
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(spec);

            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            return signature;
        } catch (Exception e) {
            throw new SignatureException(e.getMessage());
        }
    }

    /**
     * A SignatureException raised while checking yields false instead of propagating.
     */
    public boolean verify(byte[] signature, byte[] data) {
        try {
            prodSignature.update(data);
            boolean verified = prodSignature.verify(signature);
            if (!verified && stageSignature != null) {
                stageSignature.update(data);
                verified = stageSignature.verify(signature);
            }
            return verified;
        } catch (SignatureException e) {
            return false;
        }
    }
}
