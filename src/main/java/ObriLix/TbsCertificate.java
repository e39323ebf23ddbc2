/*
 * Writes seven child values in a fixed order into one element tagged 0x30, and the two attribute
 * sets are written only when enabled. Decoding reads the same order and detects each attribute set
 * by peeking at the next tag, recording its presence in the enabled flag so that a later encode
 * reproduces it.
 */
package ObriLix;

/**
 * Encodes and decodes the PKCS#7 SignerInfo as a SEQUENCE with fields in a fixed order. The
 * optional attribute sets use context tags.
 */
class TbsCertificate extends AsnObject {

  CipherBaseAdapter version = new CipherBaseAdapter();
  AlgorithmIdentifier issuerAndSerialNumber = new AlgorithmIdentifier();
  OptionalSequence digestAlgorithm = new OptionalSequence();
  SetOfAttributeCodec authenticatedAttributes = new SetOfAttributeCodec();
  OptionalSequence digestEncryptionAlgorithm = new OptionalSequence();
  NullAlgorithm encryptedDigest = new NullAlgorithm();
  SetOfAttributeCodec unauthenticatedAttributes = new SetOfAttributeCodec();

  public void encodeTo(BerBuffer output) {
    BerBuffer contents = new BerBuffer();
    version.encodeTo(contents);
    issuerAndSerialNumber.encodeTo(contents);
    digestAlgorithm.encodeTo(contents);
    if (authenticatedAttributes.isEnabled()) {
      // The context tag is set again on every encode, so 0xA0 is used even if the tag was changed
      // after construction.
      authenticatedAttributes.setTag(0xA0);
      authenticatedAttributes.encodeTo(contents);
    }
    digestEncryptionAlgorithm.encodeTo(contents);
    encryptedDigest.encodeTo(contents);
    if (unauthenticatedAttributes.isEnabled()) {
      unauthenticatedAttributes.setTag(0xA1);
      unauthenticatedAttributes.encodeTo(contents);
    }
    contents.setTagNumber(tag);
    output.writeRaw(contents.encode(), contents.isDefiniteLength(), contents.getWritten(), contents.isEndPadded());
  }

  public void decodeFrom(BerBuffer input) {
    BerBuffer contents = input.enterConstructed();
    checkTagExact(contents);

    version.decodeFrom(contents);
    issuerAndSerialNumber.decodeFrom(contents);
    digestAlgorithm.decodeFrom(contents);
    // Presence is decided only by the next tag being exactly 0xA0. Any other tag leaves the set
    // disabled, and decoding goes on to digestEncryptionAlgorithm.
    if (contents.peekTag() == 0xA0) {
      authenticatedAttributes.setEnabled(true);
      authenticatedAttributes.decodeFrom(contents);
    }
    else {
      authenticatedAttributes.setEnabled(false);
    }
    digestEncryptionAlgorithm.decodeFrom(contents);
    encryptedDigest.decodeFrom(contents);
    if (contents.peekTag() == 0xA1) {
      unauthenticatedAttributes.setEnabled(true);
      unauthenticatedAttributes.decodeFrom(contents);
    }
    else {
      unauthenticatedAttributes.setEnabled(false);
    }
    contents.leaveConstructed();
  }

  public TbsCertificate() {
    super();
    tag = 0x30;
    // Both attribute sets start disabled, so a freshly built object encodes without them.
    authenticatedAttributes.setEnabled(false);
    unauthenticatedAttributes.setEnabled(false);
    authenticatedAttributes.tag = 0xA0;
    unauthenticatedAttributes.tag = 0xA1;
  }

}
