package ObriLix;

/**
 * ASN.1 SEQUENCE wrapper.
 */
class AsnSequence extends AsnObject
{
    CipherBaseAdapter version;
    AlgorithmIdentifier serial;
    OptionalSequence algorithm;
    FirewallBase validity;

    public AsnSequence()
    {
        version = new CipherBaseAdapter();
        serial = new AlgorithmIdentifier();
        algorithm = new OptionalSequence();
        validity = new FirewallBase();
        tag = 48;
    }

    /**
     * Encodes the four fields into a nested buffer in fixed order, then writes it under the
     * SEQUENCE tag 48.
     */
    public void encodeTo(BerBuffer output)
    {
        BerBuffer temp = new BerBuffer();
        version.encodeTo(temp);
        serial.encodeTo(temp);
        algorithm.encodeTo(temp);
        validity.encodeTo(temp);
        temp.setTagNumber(tag);
        output.writeRaw(temp.encode(), temp.isDefiniteLength(), temp.getWritten(), temp.isEndPadded());
    }

    /**
     * Fields must decode in the same order as encodeTo writes them.
     */
    public void decodeFrom(BerBuffer input)
    {
        BerBuffer seq = input.enterConstructed();
        checkTagExact(seq);
        version.decodeFrom(seq);
        serial.decodeFrom(seq);
        algorithm.decodeFrom(seq);
        validity.decodeFrom(seq);
        seq.leaveConstructed();
    }
}
