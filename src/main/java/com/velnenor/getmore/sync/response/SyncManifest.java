/*
 * Holds the decoded sync manifest, a protocol buffer message with two repeated message fields and
 * two strings, and parses it from bytes. parseFrom starts from a cleared instance. mergeFields
 * then reads tag after tag until the end of input, appending repeated entries and overwriting the
 * strings, so a later baseUrl or caption wins.
 */
package com.velnenor.getmore.sync.response;

/**
 * The sync manifest: the resources and messages to hold, the base of their URLs and a caption.
 */
public final class SyncManifest extends com.google.protobuf.nano.MessageNano {
  public Blob[] resources;
  public Attachment[] messages;
  public java.lang.String baseUrl;
  public java.lang.String caption;

  public SyncManifest() {
    clear();
  }

  public static SyncManifest parseFrom(final byte[] data) throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
    // Parses into a fresh instance, so both arrays start empty before any append.
    return com.google.protobuf.nano.MessageNano.mergeFrom(new SyncManifest(), data);
  }

  public SyncManifest clear() {
    // Shared zero-length arrays are used in place of null, so length checks never need a null
    // guard.
    resources = Blob.emptyArray();
    messages = Attachment.emptyArray();
    baseUrl = "";
    caption = "";
    // -1 marks the serialized size as not yet computed, so it is worked out again when next asked.
    this.cachedSize = -1;
    return this;
  }

  public final SyncManifest mergeFields(
        final com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    while (true) {
      // readTag returns 0 at the end of the input, which ends the loop through case 0.
      final int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        default: {
          // Unknown fields are skipped, so a manifest with extra fields still parses.
          // parseUnknownField returns false on an end-group tag, which also stops reading.
          if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
            return this;
          }
          break;
        }
        case 10:
          // Append the repeated entries to any already read.
          final int length = com.google.protobuf.nano.WireFormatNano.getRepeatedFieldArrayLength(input, 10);
          int i = resources == null ? 0 : resources.length;
          final Blob[] result = new Blob[i + length];
          if (i != 0) {
            System.arraycopy(resources, 0, result, 0, i);
          }
          // Each element but the last is followed by readTag to consume the following repeat's
          // tag. The last is left for the outer loop.
          for (; i < result.length - 1; i++) {
            result[i] = new Blob();
            input.readMessage(result[i]);
            input.readTag();
          }
          result[i] = new Blob();
          input.readMessage(result[i]);
          resources = result;
          break;
        // Tag 18 holds the messages and uses the same append scheme as resources. Example: 1 held
        // and 2 new gives a 3-slot array filled at indices 1 and 2.
        case 18:
          final int repeat = com.google.protobuf.nano.WireFormatNano.getRepeatedFieldArrayLength(input, 18);
          int len = messages == null ? 0 : messages.length;
          final Attachment[] elements = new Attachment[len + repeat];
          if (len != 0) {
            System.arraycopy(messages, 0, elements, 0, len);
          }
          for (; len < elements.length - 1; len++) {
            elements[len] = new Attachment();
            input.readMessage(elements[len]);
            input.readTag();
          }
          elements[len] = new Attachment();
          input.readMessage(elements[len]);
          messages = elements;
          break;
        // Tag 26 is field 3, the base URL segment.
        case 26:
          baseUrl = input.readString();
          break;
        // Tag 34 is field 4 with the length-delimited wire type (4 << 3 | 2), the caption.
        case 34:
          caption = input.readString();
          break;
      }
    }
  }

  @Override
  public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    // Reads into this instance without clearing it, so calling it on a used manifest adds to its
    // arrays.
    return mergeFields(input);
  }
}
