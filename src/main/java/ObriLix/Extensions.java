/*
 * Encodes and decodes an X.509 TBSCertificate field by field, in the order the SEQUENCE lays them
 * out. Each optional field carries an enabled flag that decoding sets from the input and encoding
 * obeys.
 */
package ObriLix;

/**
 * X.509 TBSCertificate: SEQUENCE { [0] EXPLICIT version OPTIONAL, serialNumber, signature,
 * issuer, validity, subject, subjectPublicKeyInfo, [1] issuerUniqueID OPTIONAL,
 * [2] subjectUniqueID OPTIONAL, [3] EXPLICIT extensions OPTIONAL }.
 */
class Extensions extends AsnObject {

    public Extensions() {
        tag = 0x30;
        // The explicit [0] wrapper gets an IntOption as its content and [3] an Extensions2, so
        // each context tag is written around its own inner encoding.
        version.inner = new IntOption();
        // Validity is SEQUENCE { notBefore Time, notAfter Time }; each Time is kept as it came.
        validity.setTag(0x30);
        extensions.inner = new Extensions2();
        // The unique IDs are implicitly tagged BIT STRINGs, so the context tags [1] and [2] (0x81,
        // 0x82) replace the universal tag.
        issuerUniqueId.setTag(0x81);
        subjectUniqueId.setTag(0x82);
        // All four optional fields start absent; decodeFrom sets them from the input, and a caller
        // building a certificate must enable each one it wants written.
        version.setEnabled(false);
        issuerUniqueId.setEnabled(false);
        subjectUniqueId.setEnabled(false);
        extensions.setEnabled(false);
    }
    OctetContent version = new OctetContent(0xA0);
    OctetStringValue serialNumber = new OctetStringValue();
    OptionalSequence signature = new OptionalSequence();
    RdnSequence issuer = new RdnSequence();
    SetOfAttributeCodec validity = new SetOfAttributeCodec();
    RdnSequence subject = new RdnSequence();
    PublicKeyInfo subjectPublicKeyInfo = new PublicKeyInfo();
    BitStringValue issuerUniqueId = new BitStringValue();
    BitStringValue subjectUniqueId = new BitStringValue();
    OctetContent extensions = new OctetContent(0xA3);

    /**
     * Collects the fields into a scratch buffer, leaving out disabled ones, then writes them as
     * one SEQUENCE whose length covers only the fields actually written.
     */
    public void encodeTo(BerBuffer os) {
        BerBuffer os1 = new BerBuffer();
        if (version.isEnabled()) {
            version.encodeTo(os1);
        }
        serialNumber.encodeTo(os1);
        signature.encodeTo(os1);
        issuer.encodeTo(os1);
        validity.encodeTo(os1);
        subject.encodeTo(os1);
        subjectPublicKeyInfo.encodeTo(os1);
        if (issuerUniqueId.isEnabled()) {
            issuerUniqueId.encodeTo(os1);
        }
        if (subjectUniqueId.isEnabled()) {
            subjectUniqueId.encodeTo(os1);
        }
        if (extensions.isEnabled()) {
            extensions.encodeTo(os1);
        }
        os1.setTagNumber(tag);
        os.writeRaw(os1.encode(), os1.isDefiniteLength(),
            os1.getWritten(), os1.isEndPadded());
    }

    /**
     * Reads the fields in order inside the SEQUENCE; optional fields missing from the input stay
     * disabled, so re-encoding omits them just as the input did.
     */
    public void decodeFrom(BerBuffer b) {
        b = b.enterConstructed();
        checkTagExact(b);
        // Each optional field is present only when the next tag is its own.
        version.setEnabled(b.peekTag() == 0xA0);
        if (version.isEnabled()) {
            version.decodeFrom(b);
        }
        serialNumber.decodeFrom(b);
        signature.decodeFrom(b);
        issuer.decodeFrom(b);
        validity.decodeFrom(b);
        subject.decodeFrom(b);
        subjectPublicKeyInfo.decodeFrom(b);
        // After subjectPublicKeyInfo only the [1], [2] and [3] tags are tried, in that order; a
        // tag other than these leaves all three disabled.
        issuerUniqueId.setEnabled(b.peekTag() == 0x81);
        if (issuerUniqueId.isEnabled()) {
            issuerUniqueId.decodeFrom(b);
        }
        subjectUniqueId.setEnabled(b.peekTag() == 0x82);
        if (subjectUniqueId.isEnabled()) {
            subjectUniqueId.decodeFrom(b);
        }
        extensions.setEnabled(b.peekTag() == 0xA3);
        if (extensions.isEnabled()) {
            extensions.decodeFrom(b);
        }
        b.leaveConstructed();
    }
}
