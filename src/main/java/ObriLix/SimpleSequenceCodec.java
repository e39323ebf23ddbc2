/*
 * Encodes and decodes a signed structure as a SEQUENCE of the to-be-signed part, the signature
 * algorithm and the signature bit string, in that order.
 */
package ObriLix;

class SimpleSequenceCodec extends AsnObject {
  SequencePair toBeSigned = new SequencePair();
  OptionalSequence signatureAlgorithm = new OptionalSequence();
  BitStringValue signature = new BitStringValue();

  public SimpleSequenceCodec() {
    tag = 0x30;
  }

  public void encodeTo(BerBuffer output) {
    BerBuffer content = new BerBuffer();

    toBeSigned.encodeTo(content);
    signatureAlgorithm.encodeTo(content);
    signature.encodeTo(content);

    content.setTagNumber(tag);

    output.writeRaw(content.encode(), content.isDefiniteLength(),
        content.getWritten(), content.isEndPadded());
  }

  public void decodeFrom(BerBuffer input) {
    BerBuffer content = input.enterConstructed();
    checkTagExact(content);

    toBeSigned.decodeFrom(content);
    // Decoding reads the fields strictly in order, so the input must present them in the same
    // order that encodeTo writes them.
    signatureAlgorithm.decodeFrom(content);
    signature.decodeFrom(content);

    content.leaveConstructed();
  }
}
