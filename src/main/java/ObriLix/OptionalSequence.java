/*
 * Encodes and decodes a 0x30 sequence holding a string field and an untyped optional element that
 * is written only while enabled.
 */
package ObriLix;

class OptionalSequence extends AsnObject {

    public OptionalSequence() {
        tag = 0x30;
    }
    StringField firstElement = new StringField();
    public AsnObject optionalElement = new AsnObject();

    {
        // The optional element starts enabled, so a new object encodes both elements.
        optionalElement.setCheckType(false);
        optionalElement.setEnabled(true);
    }

    public void encodeTo(BerBuffer os) {
        // The elements are gathered in a nested buffer, then written to os as one tagged element.
        BerBuffer os1 = new BerBuffer();
        firstElement.encodeTo(os1);
        if (optionalElement.isEnabled()) {
            optionalElement.encodeTo(os1);
        }
        os1.setTagNumber(tag);
        os.writeRaw(os1.encode(), os1.isDefiniteLength(),
            os1.getWritten(), os1.isEndPadded());
    }

    public void decodeFrom(BerBuffer b) {
        b = b.enterConstructed();
        checkTagExact(b);
        firstElement.decodeFrom(b);
        // The optional element is treated as present only if content remains after the first
        // element; otherwise it is disabled and decoding stops there.
        optionalElement.setEnabled(!b.atEnd());
        if (!optionalElement.isEnabled()) {
            b.leaveConstructed();
            return;
        }
        optionalElement.decodeFrom(b);
        optionalElement.readTag(b);
        b.leaveConstructed();
    }
}
