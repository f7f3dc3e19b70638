/*
 * Envelope decodes a protobuf message holding an optional Record in field 1 and, in field 2, a
 * one-of slot that can carry a Result. parseFrom builds a fresh instance and feeds the bytes to
 * mergeFields, which fills record and the slot as tags arrive. getPayload returns the Result only
 * while the slot case is 2.
 */
package com.velnenor.getmore.sync.request;

public final class Envelope extends com.google.protobuf.nano.MessageNano {
  public Record record;
  public final boolean hasPayload() { return this.valueCase == 2; }
  public final Result getPayload() { return this.valueCase == 2 ? (Result) this.value : null; }
  // Oneof state: 2 when value holds a Result, 0 when unset.
  private int valueCase = 0;
  private java.lang.Object value;

  public Envelope() {
    reset();
  }

  public static Envelope parseFrom(final byte[] data) throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
    return com.google.protobuf.nano.MessageNano.mergeFrom(new Envelope(), data);
  }

  /**
   * Clears only the one-of slot and leaves record as it is, which is why reset nulls record itself
   * before calling this.
   */
  public Envelope clear() {
    valueCase = 0;
    value = null;
    return this;
  }

  public final Envelope mergeFields(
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
          if (record == null) {
            record = new Record();
          }
          input.readMessage(record);
          break;
        case 18:
          // When the slot already holds a Result, a second field 2 merges into it. Otherwise a new
          // Result replaces whatever was there.
          if (valueCase != 2) {
            value = new Result();
          }
          input.readMessage((Result) value);
          valueCase = 2;
          break;
      }
    }
  }

  public Envelope reset() {
    record = null;
    clear();
    this.cachedSize = -1;
    return this;
  }

  @Override
  public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    return mergeFields(input);
  }
}
