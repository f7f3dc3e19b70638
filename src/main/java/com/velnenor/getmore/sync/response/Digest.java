/*
 * Digest decodes a protobuf message of three byte arrays: signature in field 1, version in field 2
 * and signedData in field 3. parseFrom clears a new instance and merges the bytes into it, and
 * each field keeps only its last occurrence.
 */
package com.velnenor.getmore.sync.response;

public final class Digest extends com.google.protobuf.nano.MessageNano {
  public byte[] signature;
  public byte[] version;
  public byte[] signedData;

  public Digest() {
    clear();
  }

  public static Digest parseFrom(final byte[] data) throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
    return com.google.protobuf.nano.MessageNano.mergeFrom(new Digest(), data);
  }

  /**
   * All three arrays reset to the library's shared empty byte array, so an absent field reads as
   * length 0 rather than null.
   */
  public Digest clear() {
    signature = com.google.protobuf.nano.WireFormatNano.EMPTY_BYTES;
    version = com.google.protobuf.nano.WireFormatNano.EMPTY_BYTES;
    signedData = com.google.protobuf.nano.WireFormatNano.EMPTY_BYTES;
    this.cachedSize = -1;
    return this;
  }

  public final Digest mergeFields(
        final com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    while (true) {
      final int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        // Other tags are skipped and ignored. The merge stops early only when the skip returns
        // false.
        default: {
          if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
            return this;
          }
          break;
        }
        case 10:
          signature = input.readBytes();
          break;
        case 18:
          version = input.readBytes();
          break;
        case 26:
          signedData = input.readBytes();
          break;
      }
    }
  }

  @Override
  public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    return mergeFields(input);
  }
}
