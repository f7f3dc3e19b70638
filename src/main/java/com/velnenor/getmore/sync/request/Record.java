package com.velnenor.getmore.sync.request;

/**
 * Record message. Strings default to "", positive to null and priority to 0, so unset fields read
 * back as those values.
 */
public final class Record extends com.google.protobuf.nano.MessageNano {
  public java.lang.String action;
  public java.lang.String title;
  public java.lang.String description;
  public java.lang.String image;
  public Info positive;
  public int priority;
  public java.lang.String smallImage;

  public Record() {
    clear();
  }

  public Record clear() {
    action = "";
    title = "";
    description = "";
    image = "";
    positive = null;
    priority = 0;
    smallImage = "";
    this.cachedSize = -1;
    return this;
  }

  public final Record mergeFields(
        final com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    while (true) {
      final int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        default: {
          // Unknown tags are skipped, so fields this class lacks do not stop parsing.
          if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
            return this;
          }
          break;
        }
        case 10:
          action = input.readString();
          break;
        case 18:
          title = input.readString();
          break;
        case 26:
          description = input.readString();
          break;
        case 34:
          image = input.readString();
          break;
        // A repeated occurrence merges into the existing positive instead of replacing it.
        case 42:
          if (positive == null) {
            positive = new Info();
          }
          input.readMessage(positive);
          break;
        // Tag 48 is field 6 as a varint (6 << 3 | 0).
        case 48:
          // Only known priority values are kept.
          final int value = input.readInt32();
          // A value outside 0 to 4 leaves priority at its previous value rather than resetting it
          // to 0.
          switch (value) {
        
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
              priority = value;
              break;
          }
          break;
        // Tag 58 is field 7, length-delimited.
        case 58:
          smallImage = input.readString();
          break;
      }
    }
  }

  @Override
  public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    return mergeFields(input);
  }
}
