/*
 * Builds a resource from a downloaded payload, checking the envelope signature before decoding the
 * Chunk inside. SyncManager.syncResources calls parse for each changed resource and passes the
 * result to the resource store.
 */
package com.velnenor.getmore.client.network;

import com.velnenor.getmore.client.util.ValueUtils;
import com.velnenor.getmore.sync.response.Chunk;
import com.velnenor.getmore.sync.response.Digest;

import java.io.IOException;
import java.security.SignatureException;

public class Resource {
    public final String name;
    public final byte[] version;
    public final byte[] data;

    /**
     * Unlike Message, all three fields are required, so a Chunk with empty content is rejected
     * instead of being stored with null data.
     */
    private Resource(String name, byte[] version, byte[] data) throws IOException {
        this.name = ValueUtils.requireNonEmpty("name", name);
        this.version = ValueUtils.requireNonEmptyBytes("version", version);
        this.data = ValueUtils.requireNonEmptyBytes("data", data);
    }

    /**
     * Follows the same envelope rules as Message.parse: the envelope holds the signature and the
     * signed Chunk, and any failure throws instead of returning null.
     */
    public static Resource parse(SignatureVerifier crypto, byte[] data)
            throws IOException, SignatureException {
        if (crypto == null) {
            throw new SignatureException("crypto is null");
        }
        Digest envelope = Digest.parseFrom(ValueUtils.requireNonEmptyBytes("protobuf", data));
        byte[] signature = ValueUtils.requireNonEmptyBytes("signature", envelope.signature);
        byte[] signedData = ValueUtils.requireNonEmptyBytes("data", envelope.signedData);

        if (crypto.verify(signature, signedData)) {
            Chunk chunk = Chunk.parseFrom(signedData);
            // The version comes from the envelope, not from the Chunk, the same way Message takes
            // it.
            return new Resource(chunk.name, envelope.version, chunk.content);
        } else {
            throw new SignatureException("verify failed");
        }
    }
}
