/*
 * Label decodes a protobuf message of two strings: field 1 (tag 10) into name and field 2 (tag 18)
 * into label. mergeFields loops over tags until the input ends, and a later occurrence of a field
 * overwrites the earlier one.
 */
package com.velnenor.getmore.sync.request;

/**
 * Name and label pair of strings, both "" when unset.
 */
public final class Label extends com.google.protobuf.nano.MessageNano {
  public java.lang.String name;
  public java.lang.String label;

  public Label() {
    clear();
  }

  public Label clear() {
    name = "";
    label = "";
    this.cachedSize = -1;
    return this;
  }

  public final Label mergeFields(
        final com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    while (true) {
      final int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        // Unknown tags are skipped. A false result from the skip, as for an end-group tag, ends
        // the merge early.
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
          label = input.readString();
          break;
      }
    }
  }

  @Override
  public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    return mergeFields(input);
  }
}
