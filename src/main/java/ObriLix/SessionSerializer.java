/*
 * Encodes and decodes a BER SEQUENCE, tag 0x30, that holds sessionState then cookieStore. Decoding
 * reads the two fields in the same order as encoding, so any change to one method must be made in
 * the other.
 */
package ObriLix;

class SessionSerializer extends AsnObject {

  OctetStringItem sessionState = new OctetStringItem();
  IntOption cookieStore = new IntOption();

  public SessionSerializer() {
    super();
    tag = 0x30;
  }

  public void encodeTo(BerBuffer buf) {
      BerBuffer tmpBuf = new BerBuffer();

      sessionState.encodeTo(tmpBuf);
      cookieStore.encodeTo(tmpBuf);

      tmpBuf.setTagNumber(tag);

      // The nested buffer's length form, byte count and padding flag are passed on to the outer
      // buffer.
      buf.writeRaw(tmpBuf.encode(), tmpBuf.isDefiniteLength(), tmpBuf.getWritten(), tmpBuf.isEndPadded());
  }

  public void decodeFrom(BerBuffer buf) {
      BerBuffer tmpBuf = buf.enterConstructed();

      checkTagExact(tmpBuf);

      sessionState.decodeFrom(tmpBuf);
      cookieStore.decodeFrom(tmpBuf);
      
      tmpBuf.leaveConstructed();
  }
}
