package ObriLix;

/**
 * PKCS#7 ExtendedCertificateOrCertificate: a Certificate (SEQUENCE) or an extended certificate
 * ([0]). The element's bytes are kept as read, so the DER of the certificate is at hand.
 */
class CertificateChoice extends AsnObject {

    AsnObject value = null; //CompositeSequence || SequencePair
    byte[] encoded = new byte[0];

    public CertificateChoice() {
        tag = 0x30;
    }

    /**
     * A choice holding the given DER certificate as it is.
     */
    public CertificateChoice(byte[] der) {
        this();
        encoded = der;
    }

    public void encodeTo(BerBuffer os) {
        if (value != null) {
            value.encodeTo(os);
        } else {
            os.writeRaw(encoded, true, 0, false);
        }
    }

    public void decodeFrom(BerBuffer b) {
        int start = b.pos;
        if (b.peekTag() == 0x30) {
            value = new CompositeSequence();
        } else {
            value = new SequencePair();
        }
        value.decodeFrom(b);
        tag = value.tag;
        encoded = new byte[b.pos - start];
        System.arraycopy(b.data, start, encoded, 0, encoded.length);
    }
}
