package ObriLix;

/**
 * Encode and decode a PDU from and to ASN.1 BER encoded
 * form.
 */
class AsnRequestCodec extends AsnObject {
    /**
     * Encoded first, so it must also be decoded first; the two values are written and read in the
     * same order.
     */
    OctetStringValue modulus = new OctetStringValue();

    OctetStringValue publicExponent = new OctetStringValue();

    public AsnRequestCodec() {
        super();
        // Constructed SEQUENCE tag
        tag = 48;
    }

    /**
     * Encodes this PDU into a BER buffer.
     *
     * @param p the buffer to encode into.
     */
    public void encodeTo(BerBuffer p) {
        BerBuffer p1 = new BerBuffer();

        modulus.encodeTo(p1);
        publicExponent.encodeTo(p1);
        // The tag is set only after both children are written into the inner buffer, which is then
        // emitted as one constructed element.
        p1.setTagNumber(tag);
        p.writeRaw(p1.encode(), p1.isDefiniteLength(), p1.getWritten(), p1
                .isEndPadded());
    }

    /**
     * Decodes an instance of this PDU from a BER buffer.
     *
     * @param p the buffer to decode from.
     */
    public void decodeFrom(BerBuffer p) {

        // Decoding reads the children from the constructed element's inner buffer, not from the
        // outer buffer.
        BerBuffer p1 = p.enterConstructed();
        checkTagExact(p1);
        modulus.decodeFrom(p1);
        publicExponent.decodeFrom(p1);

        p1.leaveConstructed();
    }
}
