package com.velnenor.getmore.sync.request;

/**
 * Info message. Strings default to "" and extras to null until a Query field is read.
 */
public final class Info extends com.google.protobuf.nano.MessageNano {
  public java.lang.String name;
  public java.lang.String description;
  public Query extras;

  public Info() {
    clear();
  }

  public Info clear() {
    name = "";
    description = "";
    extras = null;
    this.cachedSize = -1;
    return this;
  }

  public final Info mergeFields(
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
          description = input.readString();
          break;
        // Tag 26 is field 3. Repeated occurrences merge into the same extras, so their tokens
        // accumulate.
        case 26:
          if (extras == null) {
            extras = new Query();
          }
          input.readMessage(extras);
          break;
      }
    }
  }

  @Override
  public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    return mergeFields(input);
  }
}
