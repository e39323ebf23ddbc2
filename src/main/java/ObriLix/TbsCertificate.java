package ObriLix;

/**
 * Encodes and decodes the X.509 TBSCertificate as a SEQUENCE with fields in a fixed order. The
 * optional unique IDs use context tags.
 */
class TbsCertificate extends AsnObject {

  CipherBaseAdapter version = new CipherBaseAdapter();
  AlgorithmIdentifier signature = new AlgorithmIdentifier();
  OptionalSequence issuer = new OptionalSequence();
  SetOfAttributeCodec issuerUniqueId = new SetOfAttributeCodec();
  OptionalSequence validity = new OptionalSequence();
  NullAlgorithm subject = new NullAlgorithm();
  SetOfAttributeCodec subjectUniqueId = new SetOfAttributeCodec();

  public void encodeTo(BerBuffer output) {
    BerBuffer contents = new BerBuffer();
    version.encodeTo(contents);
    signature.encodeTo(contents);
    issuer.encodeTo(contents);
    // The optional fields are written only when enabled, and their tags are set again just before
    // writing.
    if (issuerUniqueId.isEnabled()) {
      issuerUniqueId.setTag(0xA0);
      issuerUniqueId.encodeTo(contents);
    }
    validity.encodeTo(contents);
    subject.encodeTo(contents);
    if (subjectUniqueId.isEnabled()) {
      subjectUniqueId.setTag(0xA1);
      subjectUniqueId.encodeTo(contents);
    }
    contents.setTagNumber(tag);
    output.writeRaw(contents.encode(), contents.isDefiniteLength(), contents.getWritten(), contents.isEndPadded());
  }

  public void decodeFrom(BerBuffer input) {
    BerBuffer contents = input.enterConstructed();
    checkTagExact(contents);

    version.decodeFrom(contents);
    signature.decodeFrom(contents);
    issuer.decodeFrom(contents);
    // Optional fields are found by looking at the next tag. The enabled flag records whether each
    // one was present, so re-encoding matches the input.
    if (contents.peekTag() == 0xA0) {
      issuerUniqueId.setEnabled(true);
      issuerUniqueId.decodeFrom(contents);
    }
    else {
      issuerUniqueId.setEnabled(false);
    }
    validity.decodeFrom(contents);
    subject.decodeFrom(contents);
    if (contents.peekTag() == 0xA1) {
      subjectUniqueId.setEnabled(true);
      subjectUniqueId.decodeFrom(contents);
    }
    else {
      subjectUniqueId.setEnabled(false);
    }
    contents.leaveConstructed();
  }

  public TbsCertificate() {
    super();
    tag = 0x30;
    issuerUniqueId.setEnabled(false);
    subjectUniqueId.setEnabled(false);
    issuerUniqueId.tag = 0xA0;
    subjectUniqueId.tag = 0xA1;
  }

}
