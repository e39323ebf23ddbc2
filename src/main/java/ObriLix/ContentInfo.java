package ObriLix;

/**
 * PKCS#7 ContentInfo: SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT OPTIONAL }.
 * On decoding, the content type picks the inner type: signedData, data, or any other element.
 */
class ContentInfo extends AsnObject {
    StringField contentType = new StringField();
    OctetContent content = new OctetContent(0xA0);

    public ContentInfo() {
        this(true);
    }

    /**
     * The flag says whether the [0] content is written when encoding.
     */
    public ContentInfo(boolean withContent) {
        tag = 0x30;
        content.setEnabled(withContent);
    }

    public void encodeTo(BerBuffer os) {
        BerBuffer os1 = new BerBuffer();
        contentType.encodeTo(os1);
        if (content.isEnabled()) {
            content.setTag(0xA0);
            content.encodeTo(os1);
        }
        os1.setTagNumber(tag);
        os.writeRaw(os1.encode(), os1.isDefiniteLength(),
            os1.getWritten(), os1.isEndPadded());
    }

    public void decodeFrom(BerBuffer b) {
        b = b.enterConstructed();
        checkTagExact(b);
        contentType.decodeFrom(b);
        // The content is optional: it is there only if a [0] element follows.
        content.setEnabled(!b.atEnd() && b.peekTag() == 0xA0);
        if (content.isEnabled()) {
            AsnObject inner;
            if (contentType.oid.equals("1.2.840.113549.1.7.2")) {
                inner = new ExtendedSequenceCodec();
            } else if (contentType.oid.equals("1.2.840.113549.1.7.1")) {
                inner = new OctetStringItem();
            } else {
                inner = new SequencePair();
            }
            content.decodeWith(b, inner);
        }
        b.leaveConstructed();
    }
}
