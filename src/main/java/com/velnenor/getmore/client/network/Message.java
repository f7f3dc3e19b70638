package com.velnenor.getmore.client.network;

import com.velnenor.getmore.client.util.ValueUtils;
import com.velnenor.getmore.sync.response.Digest;
import com.velnenor.getmore.sync.response.Metadata;

import java.io.IOException;
import java.security.SignatureException;

/**
 * Message record built only from a verified signed envelope.
 */
public class Message {
    public final String name;
    public final byte[] version;
    public final String summary;
    public final String source;
    public final int count;
    public final String path;
    public final String token;
    public final byte[] signature;

    private Message(String name, byte[] version, String summary, String source, int count,
            String path, String token, byte[] signature) throws IOException {
        this.name = ValueUtils.requireNonEmpty("name", name);
        this.version = ValueUtils.requireNonEmptyBytes("version", version);
        this.summary = ValueUtils.emptyToNull(summary);
        this.source = ValueUtils.emptyToNull(source);
        this.count = count;
        this.path = ValueUtils.emptyToNull(path);
        this.token = ValueUtils.emptyToNull(token);
        this.signature = ValueUtils.emptyBytesToNull(signature);
    }

    /**
     * Signature bytes come from the envelope header and the signed bytes from its trailer; the
     * trailer is parsed as Metadata only after it verifies.
     */
    public static Message parse(SignatureVerifier crypto, byte[] data)
            throws IOException, SignatureException {
        // Without a verifier nothing is parsed, so unverified data can never produce a Message.
        if (crypto == null) {
            throw new SignatureException("crypto is null");
        }
        Digest envelope = Digest.parseFrom(ValueUtils.requireNonEmptyBytes("protobuf", data));
        byte[] signature = ValueUtils.requireNonEmptyBytes("signature", envelope.header);
        byte[] signedData = ValueUtils.requireNonEmptyBytes("data", envelope.trailer);

        if (crypto.verify(signature, signedData)) {
            Metadata info = Metadata.parseFrom(signedData);
            // version is taken from the envelope body rather than the Metadata; empty optional
            // strings and signature are stored as null.
            return new Message(info.title, envelope.body, info.summary, info.source, info.count,
                    info.path, info.token, info.signature);
        } else {
            throw new SignatureException("verify failed");
        }
    }

    @Override
    public String toString() {
        // Logs print just the name.
        return name;
    }
}
