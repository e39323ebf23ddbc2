/*
 * Encodes and decodes a 0x30 sequence of any number of RdnSequenceV2 entries, held in an untyped
 * Vector.
 */
package ObriLix;

import java.util.Vector;

class RdnSequence extends AsnObject {

    public RdnSequence() {
        tag = 0x30;
    }
    Vector entries = new Vector();

    public void encodeTo(BerBuffer os) {

        BerBuffer sequence = new BerBuffer();
        for (int i = 0; i < entries.size(); i++) {
            // Any entry that is not an RdnSequenceV2 throws error 222; earlier entries are then
            // only in the nested buffer, and nothing has reached os.
            if (entries.get(i) instanceof RdnSequenceV2) {
                ((RdnSequenceV2) entries.get(i)).encodeTo(sequence);
            } else {
                throw new ObriLixException(222,
                    "Type validation error in RDNSequence.");
            }
        }
        sequence.setTagNumber(tag);

        os.writeRaw(sequence.encode(), sequence.isDefiniteLength(),
            sequence.getWritten(), sequence.isEndPadded());
    }

    public void decodeFrom(BerBuffer b) {
        b = b.enterConstructed();
        checkTagExact(b);
        // Decoding replaces the list rather than adding to it and reads entries until the content
        // ends, so an empty sequence gives an empty Vector.
        entries = new Vector();
        while (!b.atEnd()) {
            RdnSequenceV2 rdn = new RdnSequenceV2();
            rdn.decodeFrom(b);
            entries.add(rdn);
        }
        b.leaveConstructed();
    }
}
