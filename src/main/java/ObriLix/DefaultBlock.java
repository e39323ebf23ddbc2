/*
 * Encodes and decodes a PKCS#8 encrypted private key block by handing its two fields to their own
 * codecs inside one SEQUENCE.
 */
package ObriLix;

/**
 * PKCS#8 EncryptedPrivateKeyInfo: SEQUENCE { encryptionAlgorithm AlgorithmIdentifier,
 * encryptedData OCTET STRING }.
 */
class DefaultBlock extends AsnObject {

    public DefaultBlock() {
        tag = 0x30;
    }
    OptionalSequence algorithm = new OptionalSequence();
    OctetStringItem encryptedData = new OctetStringItem();

    /**
     * Writes both fields into a scratch buffer first, so the SEQUENCE header can carry their total
     * length, then copies the result out as one element.
     */
    public void encodeTo(BerBuffer os) {
        BerBuffer os1 = new BerBuffer();
        algorithm.encodeTo(os1);
        encryptedData.encodeTo(os1);
        os1.setTagNumber(tag);
        os.writeRaw(os1.encode(), os1.isDefiniteLength(),
            os1.getWritten(), os1.isEndPadded());
    }

    /**
     * Enters the SEQUENCE, checks its tag, and reads the two fields in their fixed order.
     */
    public void decodeFrom(BerBuffer b) {
        b = b.enterConstructed();
        checkTagExact(b);
        algorithm.decodeFrom(b);
        encryptedData.decodeFrom(b);
        b.leaveConstructed();
    }
}
