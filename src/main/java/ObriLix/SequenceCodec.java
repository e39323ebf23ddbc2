package ObriLix;

/**
 * Encodes as a SEQUENCE (tag 0x30) of three integer options, always written and read in the same
 * fixed order.
 */
class SequenceCodec extends AsnObject {
  IntOption headerPart = new IntOption();
  IntOption bodyPart = new IntOption();
  IntOption trailerPart = new IntOption();

  public SequenceCodec() {
    tag = 0x30;
  }

  public void encodeTo(BerBuffer output) {
    BerBuffer content = new BerBuffer();

    headerPart.encodeTo(content);
    bodyPart.encodeTo(content);
    trailerPart.encodeTo(content);

    content.setTagNumber(tag);

    // The children go into a separate buffer first so the outer tag and length can wrap the
    // finished content.
    output.writeRaw(content.encode(), content.isDefiniteLength(),
        content.getWritten(), content.isEndPadded());
  }

  public void decodeFrom(BerBuffer input) {
    BerBuffer content = input.enterConstructed();
    checkTagExact(content);

    headerPart.decodeFrom(content);
    bodyPart.decodeFrom(content);
    trailerPart.decodeFrom(content);

    content.leaveConstructed();
  }
}
