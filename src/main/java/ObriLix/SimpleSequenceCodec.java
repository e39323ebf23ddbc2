package ObriLix;

/**
 * SEQUENCE (tag 0x30) of three fields whose encode and decode order must stay the same.
 */
class SimpleSequenceCodec extends AsnObject {
  SequencePair headerSection = new SequencePair();
  OptionalSequence bodySection = new OptionalSequence();
  BitStringValue footerSection = new BitStringValue();

  public SimpleSequenceCodec() {
    tag = 0x30;
  }

  public void encodeTo(BerBuffer output) {
    BerBuffer content = new BerBuffer();

    headerSection.encodeTo(content);
    bodySection.encodeTo(content);
    footerSection.encodeTo(content);

    content.setTagNumber(tag);

    // The inner buffer's length mode and end padding are passed through, so indefinite-length
    // content is written as it was built.
    output.writeRaw(content.encode(), content.isDefiniteLength(),
        content.getWritten(), content.isEndPadded());
  }

  public void decodeFrom(BerBuffer input) {
    BerBuffer content = input.enterConstructed();
    checkTagExact(content);

    headerSection.decodeFrom(content);
    bodySection.decodeFrom(content);
    footerSection.decodeFrom(content);

    // The constructed element is left only after all three fields have been read.
    content.leaveConstructed();
  }
}
