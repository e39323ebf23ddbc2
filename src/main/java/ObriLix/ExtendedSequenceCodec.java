package ObriLix;

/**
 * SEQUENCE with two optional context-tagged fields, [0] (0xA0) and [1] (0xA1), placed between the
 * signature and the tail.
 */
class ExtendedSequenceCodec extends AsnObject {
  CipherBaseAdapter versionField = new CipherBaseAdapter();
  SetOfAttributeCodec flagsField = new SetOfAttributeCodec();
  ContentInfo signatureField = new ContentInfo(true);
  CertificateSet optionalFieldOne = new CertificateSet();
  SetOfAttributeCodec optionalFieldTwo = new SetOfAttributeCodec();
  SetOfAttributeCodec tailField = new SetOfAttributeCodec();

  public ExtendedSequenceCodec() {
    tag = 0x30;
    optionalFieldOne.tag = 0xA0;
    optionalFieldTwo.tag = 0xA1;
    // The second optional field starts disabled, so it is left out of encoding until it is
    // enabled.
    optionalFieldTwo.setEnabled(false);
  }

  public void encodeTo(BerBuffer output) {
    BerBuffer content = new BerBuffer();

    versionField.encodeTo(content);
    flagsField.encodeTo(content);
    signatureField.encodeTo(content);

    if (optionalFieldOne.isEnabled()) {
      // The context tag is set again before each write, so the element is always encoded as [0] or
      // [1] whatever tag it carries.
      optionalFieldOne.setTag(0xA0);
      optionalFieldOne.encodeTo(content);
    }

    if (optionalFieldTwo.isEnabled()) {
      optionalFieldTwo.setTag(0xA1);
      optionalFieldTwo.encodeTo(content);
    }

    tailField.encodeTo(content);

    content.setTagNumber(tag);

    output.writeRaw(content.encode(), content.isDefiniteLength(),
        content.getWritten(), content.isEndPadded());
  }

  public void decodeFrom(BerBuffer input) {
    BerBuffer content = input.enterConstructed();
    checkTagExact(content);

    versionField.decodeFrom(content);
    flagsField.decodeFrom(content);
    signatureField.decodeFrom(content);

    // A field is present only when the next tag matches. The enabled flags are reset on every
    // decode, so a later encode mirrors the input just read.
    if (content.peekTag() == 0xA0) {
      optionalFieldOne.setEnabled(true);
      optionalFieldOne.decodeFrom(content);
    } else {
      optionalFieldOne.setEnabled(false);
    }

    if (content.peekTag() == 0xA1) {
      optionalFieldTwo.setEnabled(true);
      optionalFieldTwo.decodeFrom(content);
    } else {
      optionalFieldTwo.setEnabled(false);
    }

    tailField.decodeFrom(content);

    content.leaveConstructed();
  }
}
