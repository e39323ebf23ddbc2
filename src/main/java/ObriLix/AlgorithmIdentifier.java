package ObriLix;

/**
 * An AlgorithmIdentifier SEQUENCE: the algorithm, then its parameters, in that order.
 */
class AlgorithmIdentifier extends AsnObject {

  RdnSequence algorithm = new RdnSequence();
  NullCertificateStub parameters = new NullCertificateStub();

  public void encodeTo(BerBuffer output) {
    BerBuffer contents = new BerBuffer();
    algorithm.encodeTo(contents);
    parameters.encodeTo(contents);
    contents.setTagNumber(tag);
    output.writeRaw(contents.encode(), contents.isDefiniteLength(), contents.getWritten(), contents.isEndPadded());
  }

  public void decodeFrom(BerBuffer input) {
    BerBuffer contents = input.enterConstructed();
    checkTagExact(contents);

    algorithm.decodeFrom(contents);
    parameters.decodeFrom(contents);
    contents.leaveConstructed();
  }

  public AlgorithmIdentifier() {
    super();
    tag = 0x30;
  }

}
