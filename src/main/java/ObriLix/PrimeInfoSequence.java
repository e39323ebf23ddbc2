/*
 * Encodes and decodes a tag-48 list of SequenceCodec entries held in items. Decoding reads entries
 * until the buffer ends, and encoding rejects any entry of another type.
 */
package ObriLix;

import java.util.Vector;

/**
 * OtherPrimeInfos type implementation.
 */
class PrimeInfoSequence extends AsnObject
{
  Vector items = new Vector();

  public PrimeInfoSequence()
  {
    tag = 48;
  }

  public void encodeTo(BerBuffer parent)
  {
    BerBuffer buf = new BerBuffer();
    for (int i = 0; i < items.size(); i++)
    {
      if (items.get(i) instanceof SequenceCodec)
      {
        SequenceCodec item = (SequenceCodec)(items.get(i));
        item.encodeTo(buf);
      }
      else
      {
        // items is an untyped Vector, so this check is the only guard on what callers added.
        throw new ObriLixException(222, "Type validation error in OtherPrimeInfos.");
      }
    }

    buf.setTagNumber(tag);
    parent.writeRaw(buf.encode(), buf.isDefiniteLength(),
      buf.getWritten(), buf.isEndPadded());
  }

  public void decodeFrom(BerBuffer parent)
  {
    BerBuffer buf = parent.enterConstructed();
    checkTagExact(buf);

    // A fresh Vector drops earlier entries, and an empty element yields an empty list.
    items = new Vector();
    while (!buf.atEnd())
    {
      SequenceCodec item = new SequenceCodec();
      item.setCheckType(false);
      item.decodeFrom(buf);
      items.add(item);
    }
    buf.leaveConstructed();
  }
}
