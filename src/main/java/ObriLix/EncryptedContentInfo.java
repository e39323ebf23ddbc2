package ObriLix;

/**
 * EncryptedContentInfo encode/decode implementation.
 */
class EncryptedContentInfo extends AsnObject
{
  DefaultTcpOptions contentType = new DefaultTcpOptions();
  OctetContent content2 = new OctetContent(160);
  SetOfAttributeCodec explicitTag = new SetOfAttributeCodec();

  public EncryptedContentInfo()
  {
    tag = 48;
  }

  public void encodeTo(BerBuffer parent)
  {
    BerBuffer buf = new BerBuffer();
    contentType.encodeTo(buf);
    content2.encodeTo(buf);

    if (explicitTag.isEnabled())
    {
      explicitTag.setTag(49);
      explicitTag.encodeTo(buf);
    }
    buf.setTagNumber(tag);
    parent.writeRaw(buf.encode(), buf.isDefiniteLength(),
      buf.getWritten(), buf.isEndPadded());
  }

  public void decodeFrom(BerBuffer parent)
  {
    BerBuffer buf = parent.enterConstructed();
    checkTagExact(buf);

    contentType.decodeFrom(buf);
    ObriLixException error = null;
    if (contentType.oid.equals("1.2.840.113549.1.12.10.1.2"))
    {
      content2.decodeWith(buf, new DefaultBlock());
    }
    else if (contentType.oid.equals("1.2.840.113549.1.12.10.1.3"))
    {
      content2.decodeWith(buf, new EncryptedDataContent());
    }
    else
    {
      error = new ObriLixException(224, "Unrecognized Content-Type object identifier " + contentType.oid);
    }

    if (buf.peekTag() == 49)
    {
      explicitTag.setEnabled(true);
      explicitTag.decodeFrom(buf);
    }
    else
    {
      explicitTag.setEnabled(false);
    }
    buf.leaveConstructed();

    if (error != null)
    {
      throw error;
    }
  }
}
