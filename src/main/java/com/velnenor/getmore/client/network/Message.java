/*
 * Turns a downloaded, signed payload into a message record. parse unwraps a Digest envelope,
 * checks it with the given SignatureVerifier, and only then decodes Metadata and builds the
 * Message. A missing piece or a failed check throws instead of returning a value. SyncManager
 * calls parse for each changed message and saves the result.
 */
package com.velnenor.getmore.client.network;

import com.velnenor.getmore.client.util.ValueUtils;
import com.velnenor.getmore.sync.response.Digest;
import com.velnenor.getmore.sync.response.Metadata;

import java.io.IOException;
import java.security.SignatureException;

public class Message {
    public final String name;
    public final byte[] version;
    public final String target;
    public final String type;
    public final int priority;
    public final String locale;
    public final String condition;
    public final byte[] data;

    /**
     * Only name and version go through required-value checks. The optional fields may end up null,
     * so code that reads target, type, locale, condition or data must allow for null.
     */
    private Message(String name, byte[] version, String target, String type, int priority,
            String locale, String condition, byte[] data) throws IOException {
        this.name = ValueUtils.requireNonEmpty("name", name);
        this.version = ValueUtils.requireNonEmptyBytes("version", version);
        this.target = ValueUtils.emptyToNull(target);
        this.type = ValueUtils.emptyToNull(type);
        this.priority = priority;
        this.locale = ValueUtils.emptyToNull(locale);
        this.condition = ValueUtils.emptyToNull(condition);
        this.data = ValueUtils.emptyBytesToNull(data);
    }

    /**
     * The envelope holds the signature and the signed bytes; the signed bytes are parsed as
     * Metadata only after they verify.
     */
    public static Message parse(SignatureVerifier crypto, byte[] data)
            throws IOException, SignatureException {
        // A null verifier is reported with the same exception type as a failed check, so callers
        // handle both alike.
        if (crypto == null) {
            throw new SignatureException("crypto is null");
        }
        Digest envelope = Digest.parseFrom(ValueUtils.requireNonEmptyBytes("protobuf", data));
        byte[] signature = ValueUtils.requireNonEmptyBytes("signature", envelope.signature);
        byte[] signedData = ValueUtils.requireNonEmptyBytes("data", envelope.signedData);

        if (crypto.verify(signature, signedData)) {
            Metadata info = Metadata.parseFrom(signedData);
            // version is taken from the envelope rather than the Metadata; empty optional
            // strings and data are stored as null.
            return new Message(info.name, envelope.version, info.target, info.type, info.priority,
                    info.locale, info.condition, info.data);
        } else {
            throw new SignatureException("verify failed");
        }
    }

    /**
     * Printing a Message shows only its name, not its version or payload.
     */
    @Override
    public String toString() {
        return name;
    }
}
