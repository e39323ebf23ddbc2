/*
 * Encodes and decodes a 0x30 sequence of three members in fixed order: Extensions,
 * OptionalSequence, then a bit string.
 */
package ObriLix;

/**
 * ASN1 sequence of three elements.
 */
class CompositeSequence extends AsnObject {

    public CompositeSequence() {
        tag = 0x30;
    }
    Extensions tbsCertificate = new Extensions();
    OptionalSequence signatureAlgorithm = new OptionalSequence();
    BitStringValue signature = new BitStringValue();

    public void encodeTo(BerBuffer os) {
        // Members go into a nested buffer first, so its bytes and length form can be written as
        // one tagged element into os.
        BerBuffer os1 = new BerBuffer();
        tbsCertificate.encodeTo(os1);
        signatureAlgorithm.encodeTo(os1);
        signature.encodeTo(os1);
        os1.setTagNumber(tag);
        os.writeRaw(os1.encode(), os1.isDefiniteLength(),
            os1.getWritten(), os1.isEndPadded());
    }

    /**
     * Reads the members in the same order encodeTo writes them.
     */
    public void decodeFrom(BerBuffer b) {
        b = b.enterConstructed();
        checkTagExact(b);
        tbsCertificate.decodeFrom(b);
        signatureAlgorithm.decodeFrom(b);
        signature.decodeFrom(b);
        b.leaveConstructed();
    }
}
