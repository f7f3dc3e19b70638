package com.velnenor.getmore.sync.request;

/**
 * Result message. Its nested info and meta stay null until their fields appear in the input.
 */
public final class Result extends com.google.protobuf.nano.MessageNano {
  public java.lang.String title;
  public java.lang.String body;
  public java.lang.String author;
  public java.lang.String date;
  public Info info;
  public java.lang.String link;
  public Label meta;
  public java.lang.String note;

  public Result() {
    clear();
  }

  public Result clear() {
    title = "";
    body = "";
    author = "";
    date = "";
    info = null;
    link = "";
    meta = null;
    note = "";
    this.cachedSize = -1;
    return this;
  }

  public final Result mergeFields(
        final com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    while (true) {
      final int tag = input.readTag();
      switch (tag) {
        case 0:
          return this;
        default: {
          // Unknown tags are skipped, which includes tag 66 (field 8), as no case reads it.
          if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
            return this;
          }
          break;
        }
        case 10:
          title = input.readString();
          break;
        case 18:
          body = input.readString();
          break;
        case 26:
          author = input.readString();
          break;
        case 34:
          date = input.readString();
          break;
        // Merges into an existing info, so a second occurrence adds to the first.
        case 42:
          if (info == null) {
            info = new Info();
          }
          input.readMessage(info);
          break;
        case 50:
          link = input.readString();
          break;
        // Like info, meta is created on first occurrence and merged afterwards.
        case 58:
          if (meta == null) {
            meta = new Label();
          }
          input.readMessage(meta);
          break;
        // Tag 74 is field 9, length-delimited (9 << 3 | 2).
        case 74:
          note = input.readString();
          break;
      }
    }
  }

  @Override
  public com.google.protobuf.nano.MessageNano mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws java.io.IOException {
    return mergeFields(input);
  }
}
