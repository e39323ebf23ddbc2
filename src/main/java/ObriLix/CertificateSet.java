/*
 * Encodes the certificates into a scratch buffer wrapped with the SET tag, and decodes by reading
 * CertificateChoice elements until the constructed element ends. Each decode replaces the whole
 * list.
 */
package ObriLix;

import java.util.Vector;

/**
 * SET OF ExtendedCertificateOrCertificate (PKCS#7 certificates); every element must be a
 * CertificateChoice.
 */
class CertificateSet extends AsnObject {

    public CertificateSet() {
        tag = 0x31;
    }
    Vector certificates = new Vector();

    int count() {
        return certificates.size();
    }

    public void encodeTo(BerBuffer os) {

        BerBuffer set = new BerBuffer();
        for (int i = 0; i < certificates.size(); i++) {
            // Anything other than a CertificateChoice stops encoding with error 222; since
            // elements go to the local scratch buffer first, nothing reaches os.
            if (certificates.get(i) instanceof CertificateChoice) {
                ((CertificateChoice) certificates.get(i)).encodeTo(set);
            } else {
                throw new ObriLixException(222,
                    "Type validation error in ExtendedCertificatesAndCertificates.");
            }
        }
        set.setTagNumber(tag);

        os.writeRaw(set.encode(), set.isDefiniteLength(),
            set.getWritten(), set.isEndPadded());
    }

    public void decodeFrom(BerBuffer b) {
        b = b.enterConstructed();
        checkTagExact(b);
        // A fresh Vector, so entries from an earlier decode do not survive.
        certificates = new Vector();
        while (!b.atEnd()) {
            CertificateChoice choice = new CertificateChoice();
            choice.decodeFrom(b);
            certificates.add(choice);
        }
        b.leaveConstructed();
    }
}
