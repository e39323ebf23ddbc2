/*
 * Encodes and decodes a SEQUENCE of three integer fields in the fixed order prime, exponent,
 * coefficient. Encoding collects the fields in a temporary buffer, tags it and writes it into
 * output; decoding checks the tag before reading the fields.
 */
package ObriLix;

class SequenceCodec extends AsnObject {
  IntOption prime = new IntOption();
  IntOption exponent = new IntOption();
  IntOption coefficient = new IntOption();

  public SequenceCodec() {
    tag = 0x30;
  }

  public void encodeTo(BerBuffer output) {
    BerBuffer content = new BerBuffer();

    prime.encodeTo(content);
    exponent.encodeTo(content);
    coefficient.encodeTo(content);

    content.setTagNumber(tag);

    output.writeRaw(content.encode(), content.isDefiniteLength(),
        content.getWritten(), content.isEndPadded());
  }

  public void decodeFrom(BerBuffer input) {
    BerBuffer content = input.enterConstructed();
    checkTagExact(content);

    prime.decodeFrom(content);
    exponent.decodeFrom(content);
    coefficient.decodeFrom(content);

    content.leaveConstructed();
  }
}
