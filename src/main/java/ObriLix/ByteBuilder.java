/*
 * Collects bytes into an array that grows as more are appended, and returns a copy trimmed to the
 * filled count.
 */
package ObriLix;

/**
 * Lightweight growable byte buffer.
 */

class ByteBuilder
{
    public static final byte[] EMPTY = new byte[0];

    private byte[] buffer;
    private int count;
    private String charset = "utf-8";
    private int mark;

    ByteBuilder()
    {
        buffer = new byte[256];
        mark = -1;
    }

    ByteBuilder append(byte[] src, int offset, int length)
    {
        // A null source is ignored and the builder comes back unchanged.
        if(src != null)
        {
            // The third argument acts as an end index: append(src, 2, 10) copies the 8 bytes
            // src[2] to src[9].
            length -= offset;
            ensureCapacity(length);
            System.arraycopy(src, offset, buffer, count, length);
            count += length;
        }
        return this;
    }

    private void ensureCapacity(int needed)
    {
        needed = count + needed;
        if(buffer.length < needed)
        {
            try
            {
                // Grows to 125% of the needed size; e.g. count 250 plus 20 needed makes 270, so
                // the new array holds 270 + 67 = 337 bytes.
                byte[] newBuf = new byte[needed + needed / 4];
                System.arraycopy(buffer, 0, newBuf, 0, count);
                buffer = newBuf;
            }
            catch(OutOfMemoryError e)
            {
                // Running out of heap while growing is rethrown as an OAuthException.
                throw new OAuthException("Java heap space out of memory.");
            }
        }
    }

    byte[] toByteArray()
    {
        byte[] result = new byte[count];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }

    @Override
    public String toString()
    {
        // Decodes the filled bytes with the platform default charset.
        return new String(buffer, 0, count);
    }
}
