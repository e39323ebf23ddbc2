/*
 * Encodes and decodes a constructed SEQUENCE of version, digest algorithms, content info, optional
 * certificates, optional crls and signer infos, in that fixed order. Encoding writes each enabled
 * optional field with its context tag set again; decoding turns each optional field on or off by
 * peeking at the next tag, so after a decode isEnabled shows which fields were present.
 */
package ObriLix;

/**
 * PKCS#7 SignedData: a SEQUENCE with two optional context-tagged fields, [0] certificates (0xA0) and
 * [1] crls (0xA1), placed between the content info and the signer infos.
 */
class ExtendedSequenceCodec extends AsnObject {
  CipherBaseAdapter version = new CipherBaseAdapter();
  SetOfAttributeCodec digestAlgorithms = new SetOfAttributeCodec();
  ContentInfo contentInfo = new ContentInfo(true);
  CertificateSet certificates = new CertificateSet();
  SetOfAttributeCodec crls = new SetOfAttributeCodec();
  SetOfAttributeCodec signerInfos = new SetOfAttributeCodec();

  public ExtendedSequenceCodec() {
    tag = 0x30;
    certificates.tag = 0xA0;
    crls.tag = 0xA1;
    // crls starts disabled, so a newly built object leaves it out of the encoding unless it is
    // enabled.
    crls.setEnabled(false);
  }

  public void encodeTo(BerBuffer output) {
    BerBuffer content = new BerBuffer();

    version.encodeTo(content);
    digestAlgorithms.encodeTo(content);
    contentInfo.encodeTo(content);

    if (certificates.isEnabled()) {
      // The tag is set again right before encoding, so a tag changed elsewhere on the field object
      // does not reach the output.
      certificates.setTag(0xA0);
      certificates.encodeTo(content);
    }

    if (crls.isEnabled()) {
      crls.setTag(0xA1);
      crls.encodeTo(content);
    }

    signerInfos.encodeTo(content);

    // The fields are collected in a temporary buffer, which is tagged and then copied into output
    // as a single element.
    content.setTagNumber(tag);

    output.writeRaw(content.encode(), content.isDefiniteLength(),
        content.getWritten(), content.isEndPadded());
  }

  public void decodeFrom(BerBuffer input) {
    BerBuffer content = input.enterConstructed();
    checkTagExact(content);

    version.decodeFrom(content);
    digestAlgorithms.decodeFrom(content);
    contentInfo.decodeFrom(content);

    // Only the next tag is examined; if 0xA1 comes where certificates could be, certificates is
    // marked absent and the crls check takes that element.
    if (content.peekTag() == 0xA0) {
      certificates.setEnabled(true);
      certificates.decodeFrom(content);
    } else {
      certificates.setEnabled(false);
    }

    if (content.peekTag() == 0xA1) {
      crls.setEnabled(true);
      crls.decodeFrom(content);
    } else {
      crls.setEnabled(false);
    }

    signerInfos.decodeFrom(content);

    content.leaveConstructed();
  }
}
