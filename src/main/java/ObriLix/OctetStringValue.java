/*
 * Holds a byte-array value written with writeOctetString under tag 0x02; decodeFrom reads the raw
 * content, then checks the tag.
 */
package ObriLix;

class OctetStringValue extends AsnObject {
    public OctetStringValue() {
        tag = 0x02;
    }
    public byte[] value = null;

    public void encodeTo(BerBuffer os) {
        os.writeOctetString(value, tag);
    }

    public void decodeFrom(BerBuffer b) {
        value = b.readContent();
        checkTag(b);
    }
}
