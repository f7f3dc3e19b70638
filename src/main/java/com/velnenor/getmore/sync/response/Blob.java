/*
 * Blob decodes a protobuf message with a name string in field 1 and a version byte array in field
 * 2, which mergeFields reads until the input ends. emptyArray hands out one lazily created
 * zero-length Blob array that every caller shares.
 */
package com.velnenor.getmore.sync.response;

public final class Blob extends com.google.protobuf.nano.MessageNano {
  private static volatile Blob[] cache = null;

  public static Blob[] emptyArray() {
    if (cache == null) {
      synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
        // Checked again under the library's lazy-init lock, so only the first thread to get there
        // allocates the array.
        if (cache == null) {
          cache = new Blob[0];
        }
      }
    }
    return cache;
  }

  public java.lang.String name;
  public byte[] version;

  public Blob() {
    clear();
  }

  /**
   * Version starts as the library's shared empty byte array rather than null.
   */
  public Blob clear() {
    name = "";
    version = com.google.protobuf.nano.WireFormatNano.EMPTY_BYTES;
    this.cachedSize = -1;
    return this;
  }

  public final Blob mergeFields(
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
        // Tag 10 is field 1, length-delimited. A later name replaces an earlier one.
        case 10:
          name = input.readString();
          break;
        // Tag 18 is field 2. A second occurrence replaces version instead of appending to it.
        case 18:
          version = input.readBytes();
          break;
      }
    }
  }

  @Override
  public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    return mergeFields(input);
  }
}
