/*
 * Metadata decodes a protobuf message of five strings, an int32 priority and a byte array.
 * parseFrom starts from a cleared instance and hands the bytes to mergeFields, which dispatches on
 * each tag until readTag returns 0 at the end of input.
 */
package com.velnenor.getmore.sync.response;

/**
 * Flat message with strings, an int priority and a data byte array. Each field is overwritten by
 * its last occurrence.
 */
public final class Metadata extends com.google.protobuf.nano.MessageNano {
  public java.lang.String name;
  public java.lang.String target;
  public java.lang.String type;
  public int priority;
  public java.lang.String locale;
  public java.lang.String condition;
  public byte[] data;

  public Metadata() {
    clear();
  }

  public static Metadata parseFrom(final byte[] data) throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
    return com.google.protobuf.nano.MessageNano.mergeFrom(new Metadata(), data);
  }

  /**
   * Priority resets to 0 and data to the shared empty byte array, never null.
   */
  public Metadata clear() {
    name = "";
    target = "";
    type = "";
    priority = 0;
    locale = "";
    condition = "";
    data = com.google.protobuf.nano.WireFormatNano.EMPTY_BYTES;
    this.cachedSize = -1;
    return this;
  }

  public final Metadata mergeFields(
        final com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    while (true) {
      final int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        // Tags this class does not know are skipped. A false return from the skip ends the merge.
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
          target = input.readString();
          break;
        case 26:
          type = input.readString();
          break;
        // Tag 32 is field 4 with the varint wire type (4 << 3 | 0 = 32). Any int32 read is stored,
        // negative values included, unlike Record where values outside 0 to 4 are dropped.
        case 32:
          priority = input.readInt32();
          break;
        case 42:
          locale = input.readString();
          break;
        case 50:
          condition = input.readString();
          break;
        // Tag 66 is field 8, length-delimited (8 << 3 | 2 = 66).
        case 66:
          data = input.readBytes();
          break;
      }
    }
  }

  @Override
  public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    return mergeFields(input);
  }
}
