package ObriLix;

/**
 * ANY: takes whatever element comes and keeps its tag, so it is written back the same way.
 */
class SequencePair extends AsnObject {

    public SequencePair() {
        checkType = false;
    }

    public void decodeFrom(BerBuffer b) {
        super.decodeFrom(b);
        readTag(b);
    }
}
