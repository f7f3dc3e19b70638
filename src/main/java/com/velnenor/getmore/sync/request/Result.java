/*
 * Result decodes a protobuf message of six strings plus two nested messages: an Info in field 5
 * and a Label in field 7. mergeFields reads tags in a loop, overwriting strings on each occurrence
 * and passing the nested fields to the Info and Label mergeFrom methods. Envelope reads one of
 * these as its field 2 payload.
 */
package com.velnenor.getmore.sync.request;

/**
 * Result message. Its nested positive and toggle stay null until their fields appear in the input.
 */
public final class Result extends com.google.protobuf.nano.MessageNano {
  public java.lang.String title;
  public java.lang.String description;
  public java.lang.String subDescription;
  public java.lang.String image;
  public Info positive;
  public java.lang.String link;
  public Label toggle;
  public java.lang.String animation;

  public Result() {
    clear();
  }

  /**
   * Brings every field back to its unset value: strings to "", the nested messages to null, and
   * cachedSize to -1 so a later size request recomputes it.
   */
  public Result clear() {
    title = "";
    description = "";
    subDescription = "";
    image = "";
    positive = null;
    link = "";
    toggle = null;
    animation = "";
    this.cachedSize = -1;
    return this;
  }

  public final Result mergeFields(
        final com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    while (true) {
      final int tag = input.readTag();
      switch (tag) {
        // readTag yields 0 at the end of input, which ends the loop.
        case 0:
          return this;
        default: {
          if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
            return this;
          }
          break;
        }
        case 10:
          title = input.readString();
          break;
        case 18:
          description = input.readString();
          break;
        case 26:
          subDescription = input.readString();
          break;
        case 34:
          image = input.readString();
          break;
        // Merges into an existing positive, so a second occurrence adds to the first.
        case 42:
          if (positive == null) {
            positive = new Info();
          }
          input.readMessage(positive);
          break;
        case 50:
          link = input.readString();
          break;
        // Like positive, toggle is created on first occurrence and merged afterwards.
        case 58:
          if (toggle == null) {
            toggle = new Label();
          }
          input.readMessage(toggle);
          break;
        // Tag 74 is field 9 with the length-delimited wire type (9 << 3 | 2 = 74).
        case 74:
          animation = input.readString();
          break;
      }
    }
  }

  @Override
  public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    return mergeFields(input);
  }
}
