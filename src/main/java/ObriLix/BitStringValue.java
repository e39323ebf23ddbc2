/*
 * Holds a bit-string value under tag 0x03; encodeTo writes it with writeBitString, and decodeFrom
 * reads the bits before checking the tag.
 */
package ObriLix;

class BitStringValue extends AsnObject {
    public BitStringValue() {
        tag = 0x03;
    }
    public byte[] value = new byte[0];

    public void encodeTo(BerBuffer os) {
        os.writeBitString(value, tag);
    }

    public void decodeFrom(BerBuffer b) {
        value = b.readBitString();
        checkTag(b);
    }
}
