/*
 * Chunk decodes a protobuf message carrying a name string (field 1) and content bytes (field 2).
 * parseFrom is the entry point for a whole byte array.
 */
package com.velnenor.getmore.sync.response;

public final class Chunk extends com.google.protobuf.nano.MessageNano {
  public java.lang.String name;
  public byte[] content;

  public Chunk() {
    clear();
  }

  /**
   * Builds a cleared Chunk and merges all of data into it. Malformed bytes raise
   * InvalidProtocolBufferNanoException instead of returning a partial message.
   */
  public static Chunk parseFrom(final byte[] data) throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
    return com.google.protobuf.nano.MessageNano.mergeFrom(new Chunk(), data);
  }

  public Chunk clear() {
    name = "";
    // content starts as the shared empty byte array, so it is never null after clear.
    content = com.google.protobuf.nano.WireFormatNano.EMPTY_BYTES;
    this.cachedSize = -1;
    return this;
  }

  public final Chunk mergeFields(
        final com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    while (true) {
      final int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        default: {
          if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
            return this;
          }
          break;
        }
        case 10:
          name = input.readString();
          break;
        case 18:
          content = input.readBytes();
          break;
      }
    }
  }

  @Override
  public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    return mergeFields(input);
  }
}
