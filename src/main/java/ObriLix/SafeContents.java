/*
 * Holds a SEQUENCE (tag 48) of EncryptedContentInfo items. encodeTo encodes the items into a fresh
 * writer, wraps the result with the tag, and hands it to the target through writeRaw together with
 * its length-form flags and written count. decodeFrom enters the sequence, checks its tag, and
 * reads items until the sequence ends.
 */
package ObriLix;

import java.util.Vector;

class SafeContents extends AsnObject {
    Vector items = new Vector();

    public SafeContents() {
        tag = 48;
    }

    public void encodeTo(BerBuffer target) {
        BerBuffer content = new BerBuffer();
        // An item of any other type stops encoding with code 222.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) instanceof EncryptedContentInfo)
                ((EncryptedContentInfo) items.get(i)).encodeTo(content);
            else
                throw new ObriLixException(222, "Type validation error in SafeContents.");

        content.setTagNumber(tag);
        target.writeRaw(content.encode(), content.isDefiniteLength(), content.getWritten(), content.isEndPadded());
    }

    public void decodeFrom(BerBuffer source) {
        BerBuffer content = source.enterConstructed();
        checkTagExact(content);
        // Decoding replaces any items held before.
        items = new Vector();
        while (!content.atEnd()) {
            EncryptedContentInfo encryptedcontentinfo = new EncryptedContentInfo();
            encryptedcontentinfo.setCheckType(false);
            encryptedcontentinfo.decodeFrom(content);
            items.add(encryptedcontentinfo);
        }
        content.leaveConstructed();
    }
}
