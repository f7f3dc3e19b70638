/*
 * Decodes a protobuf Envelope into a Prompt built from its record and, optionally, a Banner built
 * from its payload. Both are built with the same template parser and condition data. The raw bytes
 * pass through ValueUtils.requireNonEmptyBytes before decoding.
 */
package com.velnenor.getmore.client.database;

import java.io.IOException;

import com.velnenor.getmore.client.intelligence.template.TemplateException;
import com.velnenor.getmore.client.intelligence.template.TemplateParser;
import com.velnenor.getmore.client.util.ValueUtils;
import com.velnenor.getmore.sync.request.Envelope;

public class ParsedPayload {
    public final Prompt intelligence;
    public final Bundleable extension;

    private ParsedPayload(Prompt intelligence, Bundleable extension) {
        this.intelligence = intelligence;
        this.extension = extension;
    }

    public static ParsedPayload parse(byte[] payload, TemplateParser templateParser,
                                      String conditionData)
            throws TemplateException, IOException {
        byte[] bytes = ValueUtils.requireNonEmptyBytes("protobuf", payload);
        Envelope envelope = Envelope.parseFrom(bytes);

        Prompt intelligence = Prompt.fromData(envelope.record, templateParser, conditionData);

        Banner extension = null;
        // extension stays null unless the envelope carries a payload, so readers of the extension
        // field must handle null.
        if (envelope.hasPayload()) {
            extension = Banner.fromData(envelope.getPayload(), templateParser, conditionData);
        }

        return new ParsedPayload(intelligence, extension);
    }
}
