package com.velnenor.getmore.sync.request;

public final class Query extends com.google.protobuf.nano.MessageNano {
  public String label;
  public java.lang.String[] dependencies;

  public Query() {
    clear();
  }

  /**
   * Resets dependencies to the shared empty array, not null, so the append below starts from zero.
   */
  public Query clear() {
    label = "";
    dependencies = com.google.protobuf.nano.WireFormatNano.EMPTY_STRING_ARRAY;
    this.cachedSize = -1;
    return this;
  }

  public final Query mergeFields(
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
          label = input.readString();
          break;
        case 18:
          // Append the repeated entries to any already read.
          final int length = com.google.protobuf.nano.WireFormatNano.getRepeatedFieldArrayLength(input, 18);
          // Example: 2 dependencies held and 3 new entries give a 5-slot array, with the new
          // entries filling indices 2 to 4.
          int i = dependencies == null ? 0 : dependencies.length;
          final java.lang.String[] result = new java.lang.String[i + length];
          if (i != 0) {
            System.arraycopy(dependencies, 0, result, 0, i);
          }
          // Every entry but the last is followed by readTag to consume the next repeat's tag. The
          // last is not, so the outer loop reads the next field's tag.
          for (; i < result.length - 1; i++) {
            result[i] = input.readString();
            input.readTag();
          }
          result[i] = input.readString();
          dependencies = result;
          break;
      }
    }
  }

  @Override
  public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    return mergeFields(input);
  }
}
