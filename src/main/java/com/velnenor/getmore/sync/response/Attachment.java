/*
 * Attachment decodes a protobuf message with a name string (field 1), a version byte array (field
 * 2) and a hash string (field 3). mergeFields overwrites each field with its last occurrence and
 * skips any other tag.
 */
package com.velnenor.getmore.sync.response;

public final class Attachment extends com.google.protobuf.nano.MessageNano {
  /**
   * Shared zero-length array, created on the first call to emptyArray. It is volatile so that a
   * thread seeing it non-null also sees the finished array.
   */
  private static volatile Attachment[] cache = null;

  public static Attachment[] emptyArray() {
    if (cache == null) {
      // Double-checked locking: the second null test inside the lock stops two racing threads from
      // each creating an array.
      synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
        if (cache == null) {
          cache = new Attachment[0];
        }
      }
    }
    return cache;
  }

  public java.lang.String name;
  public byte[] version;
  public java.lang.String hash;

  public Attachment() {
    clear();
  }

  /**
   * Version defaults to the library's shared empty byte array, so it is never null after clear.
   */
  public Attachment clear() {
    name = "";
    version = com.google.protobuf.nano.WireFormatNano.EMPTY_BYTES;
    hash = "";
    // -1 marks the serialized size as not yet computed.
    this.cachedSize = -1;
    return this;
  }

  public final Attachment mergeFields(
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
        // Tag 18 is field 2, length-delimited; readBytes replaces any earlier version.
        case 18:
          version = input.readBytes();
          break;
        case 26:
          hash = input.readString();
          break;
      }
    }
  }

  @Override
  public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    return mergeFields(input);
  }
}
