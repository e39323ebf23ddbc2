/*
 * Holds one ASN.1 element as a tag and raw content bytes, and encodes or decodes it through a
 * BerBuffer. encode() makes a fresh buffer, lets encodeTo write into it and stores the buffer's
 * written count in encodedLength. decodeBytes wraps the bytes in a buffer and hands it to
 * decodeFrom, which subclasses override to read their own child elements.
 */
package ObriLix;

/**
 * Base class for the tiny ASN.1 model.
 */

class AsnObject
{
    /**
     * Starts at 5; subclasses assign their own tag in their constructors.
     */
    int tag = 5;
    byte[] content = new byte[0];
    boolean checkType = true;
    int encodedLength = 0;
    boolean enabled = true;

    public void setTag(int newTag)
    {
        tag = newTag;
    }

    public void setCheckType(boolean value)
    {
        checkType = value;
    }

    public void setEnabled(boolean value)
    {
        enabled = value;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void encodeTo(BerBuffer output)
    {
        output.writeOctetString(content, tag);
    }

    public void decodeBytes(byte[] data)
    {
        decodeFrom(new BerBuffer(data));
    }

    public void decodeFrom(BerBuffer input)
    {
        input.peekTag();
        // content is replaced before the tag check runs, so it holds the new bytes even when
        // checkTag then throws.
        content = input.readContent();
        if(checkType)
        {
            checkTag(input);
        }
    }

    public byte[] encode()
    {
        BerBuffer buffer = new BerBuffer();
        encodeTo(buffer);
        byte[] result = buffer.encode();
        // This is the only place encodedLength is set, so it reflects the most recent encode()
        // call.
        encodedLength = buffer.getWritten();
        return result;
    }

    protected void checkTag(BerBuffer input)
    {
        // Masking out 0x20, the constructed bit of a BER identifier octet, makes primitive and
        // constructed forms of one tag equal; e.g. an identifier of 0x24 passes when tag is 0x04.
        if((input.getIdentifier() & ~0x20) != (tag & ~0x20))
        {
            throw new ObriLixException(222, new StringBuffer("ASN type mismatch. Expected: ").append(tag).append(" Found: ").append(input.getTagNumber()).toString());
        }
    }

    protected void checkTagExact(BerBuffer input)
    {
        // Compares the tag number with no masking, so the constructed bit must match as well,
        // unlike checkTag.
        if(input.getTagNumber() != tag)
        {
            throw new ObriLixException(222, new StringBuffer("ASN type mismatch. Expected: ").append(tag).append(" Found: ").append(input.getTagNumber()).toString());
        }
    }

    protected void readTag(BerBuffer input)
    {
        tag = input.getIdentifier();
    }
}
