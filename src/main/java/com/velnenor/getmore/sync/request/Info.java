package com.velnenor.getmore.sync.request;

/**
 * Info message. Strings default to "" and fallback to null until a Query field is read.
 */
public final class Info extends com.google.protobuf.nano.MessageNano {
  public java.lang.String action;
  public java.lang.String label;
  public Query fallback;

  public Info() {
    clear();
  }

  public Info clear() {
    action = "";
    label = "";
    fallback = null;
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
          action = input.readString();
          break;
        case 18:
          label = input.readString();
          break;
        // Tag 26 is field 3. Repeated occurrences merge into the same fallback, so their tokens
        // accumulate.
        case 26:
          if (fallback == null) {
            fallback = new Query();
          }
          input.readMessage(fallback);
          break;
      }
    }
  }

  @Override
  public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    return mergeFields(input);
  }
}
