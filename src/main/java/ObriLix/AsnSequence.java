/*
 * Encodes and decodes a SEQUENCE of four child elements in a fixed order. Encoding writes the
 * children into a temporary buffer and wraps its bytes under the sequence tag. Decoding enters the
 * constructed element and reads the children back in the same order from that inner buffer.
 */
package ObriLix;

/**
 * ASN.1 SEQUENCE wrapper.
 */
class AsnSequence extends AsnObject
{
    CipherBaseAdapter version;
    AlgorithmIdentifier issuerAndSerialNumber;
    OptionalSequence keyEncryptionAlgorithm;
    FirewallBase encryptedKey;

    public AsnSequence()
    {
        version = new CipherBaseAdapter();
        issuerAndSerialNumber = new AlgorithmIdentifier();
        keyEncryptionAlgorithm = new OptionalSequence();
        encryptedKey = new FirewallBase();
        // 48 is 0x30: the universal SEQUENCE tag with the constructed bit set.
        tag = 48;
    }

    public void encodeTo(BerBuffer output)
    {
        BerBuffer temp = new BerBuffer();
        version.encodeTo(temp);
        issuerAndSerialNumber.encodeTo(temp);
        keyEncryptionAlgorithm.encodeTo(temp);
        encryptedKey.encodeTo(temp);
        temp.setTagNumber(tag);
        // The temporary buffer's length form and end padding flags go out with its bytes, so the
        // outer element keeps the form in which the children were written.
        output.writeRaw(temp.encode(), temp.isDefiniteLength(), temp.getWritten(), temp.isEndPadded());
    }

    public void decodeFrom(BerBuffer input)
    {
        BerBuffer seq = input.enterConstructed();
        // The exact check is used here, so the constructed bit in the sequence identifier must
        // match 48 exactly.
        checkTagExact(seq);
        version.decodeFrom(seq);
        issuerAndSerialNumber.decodeFrom(seq);
        keyEncryptionAlgorithm.decodeFrom(seq);
        encryptedKey.decodeFrom(seq);
        // All four children read from the same inner buffer, so they must be decoded in the order
        // in which they were encoded.
        seq.leaveConstructed();
    }
}
