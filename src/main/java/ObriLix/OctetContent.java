/*
 * Wraps one inner element in an outer tag. encodeTo encodes inner into a child buffer and tags it,
 * decodeFrom fills the existing inner, and decodeWith swaps in a caller-supplied type before
 * decoding.
 */
package ObriLix;

/**
 * Tagged wrapper around an inner element.
 */
class OctetContent extends AsnObject
{
  AsnObject inner = new AsnObject();

  public OctetContent()
  {
    tag = 0;
  }

  public OctetContent(int tagValue)
  {
    this.tag = tagValue;
  }

  public void encodeTo(BerBuffer parent)
  {
    BerBuffer buf = new BerBuffer();
    inner.encodeTo(buf);
    buf.setTagNumber(tag);
    parent.writeRaw(buf.encode(), buf.isDefiniteLength(), buf.getWritten(), buf.isEndPadded());
  }

  public void decodeFrom(BerBuffer parent)
  {
    BerBuffer buf = parent.readSubElement();
    checkTagExact(buf);

    inner.decodeFrom(buf);
  }

  public void decodeWith(BerBuffer parent, AsnObject inner)
  {
    BerBuffer buf = parent.enterConstructed();
    checkTagExact(buf);

    // Replacing inner means a later encodeTo writes this new type.
    this.inner = inner;
    this.inner.decodeFrom(buf);
    buf.leaveConstructed();
  }
}
