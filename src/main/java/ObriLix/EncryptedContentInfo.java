/*
 * Encodes and decodes a constructed element holding a content-type OID, a tagged value and an
 * optional attribute set. Decoding picks the value's inner type from the OID. bagAttributes'
 * enabled flag records whether the set was present, so encoding writes it back only in that case.
 */
package ObriLix;

/**
 * EncryptedContentInfo encode/decode implementation.
 */
class EncryptedContentInfo extends AsnObject
{
  DefaultTcpOptions contentType = new DefaultTcpOptions();
  OctetContent bagValue = new OctetContent(160);
  SetOfAttributeCodec bagAttributes = new SetOfAttributeCodec();

  public EncryptedContentInfo()
  {
    tag = 48;
  }

  public void encodeTo(BerBuffer parent)
  {
    BerBuffer buf = new BerBuffer();
    contentType.encodeTo(buf);
    bagValue.encodeTo(buf);

    if (bagAttributes.isEnabled())
    {
      bagAttributes.setTag(49);
      bagAttributes.encodeTo(buf);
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
    // An unknown OID leaves bagValue undecoded; the error is held until the attribute check and
    // leaveConstructed have run, and only then thrown.
    if (contentType.oid.equals("1.2.840.113549.1.12.10.1.2"))
    {
      bagValue.decodeWith(buf, new DefaultBlock());
    }
    else if (contentType.oid.equals("1.2.840.113549.1.12.10.1.3"))
    {
      bagValue.decodeWith(buf, new EncryptedDataContent());
    }
    else
    {
      error = new ObriLixException(224, "Unrecognized Content-Type object identifier " + contentType.oid);
    }

    // Attributes are treated as present only when the next tag is 49.
    if (buf.peekTag() == 49)
    {
      bagAttributes.setEnabled(true);
      bagAttributes.decodeFrom(buf);
    }
    else
    {
      bagAttributes.setEnabled(false);
    }
    buf.leaveConstructed();

    if (error != null)
    {
      throw error;
    }
  }
}
