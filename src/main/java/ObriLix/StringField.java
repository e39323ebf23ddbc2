package ObriLix;

/**
 * OBJECT IDENTIFIER (tag 0x06), kept as its dotted string.
 */
class StringField extends AsnObject {

    public StringField() {
        tag = 0x06;
    }
    String oid = "";

    public void encodeTo(BerBuffer os) {
        os.writeOidString(oid, tag);
    }

    public void decodeFrom(BerBuffer b) {
        oid = b.readOidString();
        checkTag(b);
    }
}
