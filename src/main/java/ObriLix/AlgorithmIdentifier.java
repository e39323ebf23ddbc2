/*
 * Holds two child values and writes them, issuer first, into one constructed element tagged 0x30,
 * reading them back in the same order.
 */
package ObriLix;

/**
 * An IssuerAndSerialNumber SEQUENCE: the issuer name, then the serial number, in that order.
 */
class AlgorithmIdentifier extends AsnObject {

  RdnSequence issuer = new RdnSequence();
  NullCertificateStub serialNumber = new NullCertificateStub();

  /**
   * Children are written into a separate buffer first so the outer tag and length can wrap their
   * complete encoding.
   */
  public void encodeTo(BerBuffer output) {
    BerBuffer contents = new BerBuffer();
    issuer.encodeTo(contents);
    serialNumber.encodeTo(contents);
    contents.setTagNumber(tag);
    output.writeRaw(contents.encode(), contents.isDefiniteLength(), contents.getWritten(), contents.isEndPadded());
  }

  public void decodeFrom(BerBuffer input) {
    // Decoding fails at checkTagExact unless the element carries the 0x30 tag set in the
    // constructor.
    BerBuffer contents = input.enterConstructed();
    checkTagExact(contents);

    issuer.decodeFrom(contents);
    serialNumber.decodeFrom(contents);
    contents.leaveConstructed();
  }

  public AlgorithmIdentifier() {
    super();
    tag = 0x30;
  }

}
