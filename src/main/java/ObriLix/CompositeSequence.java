package ObriLix;

/**
 * ASN1 sequence of three elements.
 */
class CompositeSequence extends AsnObject {

    public CompositeSequence() {
        // Universal SEQUENCE tag (0x30).
        tag = 0x30;
    }
    Extensions firstField = new Extensions();
    OptionalSequence secondField = new OptionalSequence();
    BitStringValue thirdField = new BitStringValue();

    /**
     * The three fields are encoded in a fixed order into a nested buffer, which is then wrapped
     * with the sequence tag and length.
     */
    public void encodeTo(BerBuffer os) {
        BerBuffer os1 = new BerBuffer();
        firstField.encodeTo(os1);
        secondField.encodeTo(os1);
        thirdField.encodeTo(os1);
        os1.setTagNumber(tag);
        os.writeRaw(os1.encode(), os1.isDefiniteLength(),
            os1.getWritten(), os1.isEndPadded());
    }

    public void decodeFrom(BerBuffer b) {
        // Decoding must read the fields in the same order that encodeTo writes them.
        b = b.enterConstructed();
        checkTagExact(b);
        firstField.decodeFrom(b);
        secondField.decodeFrom(b);
        thirdField.decodeFrom(b);
        b.leaveConstructed();
    }
}
