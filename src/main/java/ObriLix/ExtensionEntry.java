/*
 * Encodes and decodes one certificate extension, writing the criticality flag only when it is
 * enabled.
 */
package ObriLix;

/**
 * X.509 Extension: SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE,
 * extnValue OCTET STRING }.
 */
class ExtensionEntry extends AsnObject {

    public ExtensionEntry() {
        tag = 0x30;
        // Universal BOOLEAN tag (0x01); written only when present.
        critical.setTag(0x01);
        // Absent until decoding finds it or a caller enables it, so an extension left at the
        // default FALSE is encoded without the BOOLEAN.
        critical.setEnabled(false);
    }
    StringField extnId = new StringField();
    AsnObject critical = new AsnObject();
    OctetStringItem extnValue = new OctetStringItem();

    public void encodeTo(BerBuffer os) {
        BerBuffer os1 = new BerBuffer();
        extnId.encodeTo(os1);
        // Skipping the disabled flag here is what keeps the DEFAULT FALSE out of the output.
        if (critical.isEnabled()) {
            critical.encodeTo(os1);
        }
        extnValue.encodeTo(os1);
        os1.setTagNumber(tag);
        os.writeRaw(os1.encode(), os1.isDefiniteLength(),
            os1.getWritten(), os1.isEndPadded());
    }

    public void decodeFrom(BerBuffer b) {
        b = b.enterConstructed();
        checkTagExact(b);
        extnId.decodeFrom(b);
        // The flag counts as present only when the BOOLEAN tag 0x01 follows the OID; otherwise it
        // is disabled and the OCTET STRING is read next.
        critical.setEnabled(b.peekTag() == 0x01);
        if (critical.isEnabled()) {
            critical.decodeFrom(b);
        }
        extnValue.decodeFrom(b);
        b.leaveConstructed();
    }
}
