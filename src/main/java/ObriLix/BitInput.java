package ObriLix;

/**
 * Bit reader over the compressed input of the deflate decoder. Input is added in pieces with
 * <code>append</code>; bits are taken least significant first, as deflate packs them. A read that
 * finds too few bits consumes nothing, so the decoder can retry once more input is added.
 */
public class BitInput {
  /** Unread input bytes are buffer[start..end). */
  private byte[] buffer = new byte[0];
  private int start = 0;
  private int end = 0;

  /** Bits taken from the buffer but not yet consumed, lowest bit first. */
  private int bits = 0;
  private int bitCount = 0;

  /**
   * Adds input, keeping the bytes and bits not yet read.
   */
  public void append(byte[] buf, int off, int len) {
    if (len <= 0)
      return;
    int left = end - start;
    if (buffer.length - end < len) {
      byte[] newBuffer = buffer;
      if (buffer.length < left + len)
        newBuffer = new byte[left + len];
      System.arraycopy(buffer, start, newBuffer, 0, left);
      buffer = newBuffer;
      start = 0;
      end = left;
    }
    System.arraycopy(buf, off, buffer, end, len);
    end += len;
  }

  /**
   * Returns the next n bits (n at most 16) without consuming them, or -1 when the input holds
   * fewer than n bits.
   */
  public int peekBits(int n) {
    while (bitCount < n) {
      if (start == end)
        return -1;
      bits |= (buffer[start++] & 0xff) << bitCount;
      bitCount += 8;
    }
    return bits & ((1 << n) - 1);
  }

  /**
   * Consumes n bits; they must have been seen with peekBits.
   */
  public void skipBits(int n) {
    bits >>>= n;
    bitCount -= n;
  }

  /**
   * Reads n bits, or returns -1 and consumes nothing when the input holds fewer than n bits.
   */
  public int tryReadBits(int n) {
    int value = peekBits(n);
    if (value >= 0)
      skipBits(n);
    return value;
  }

  /**
   * Reads n bits. When the input holds fewer, nothing is consumed and ObriLixException 130 is
   * thrown, which the decoder takes as "more input needed".
   */
  public int readBits(int n) {
    int value = peekBits(n);
    if (value < 0)
      throw new ObriLixException(130, "Out of input");
    skipBits(n);
    return value;
  }

  /**
   * Drops the bits up to the next byte boundary.
   */
  public void alignToByte() {
    bits >>>= (bitCount & 7);
    bitCount -= (bitCount & 7);
  }

  /**
   * Number of whole bytes left, counting those already taken into the bit buffer. Only meaningful
   * at a byte boundary.
   */
  public int available() {
    return (bitCount >> 3) + (end - start);
  }

  /**
   * True when no whole byte of input is left.
   */
  public boolean needsInput() {
    return available() == 0;
  }

  /**
   * Copies up to len bytes at a byte boundary, first those in the bit buffer.
   *
   * @return the number of bytes copied.
   */
  public int read(byte[] out, int off, int len) {
    int count = 0;
    while (bitCount >= 8 && count < len) {
      out[off + count++] = (byte) bits;
      bits >>>= 8;
      bitCount -= 8;
    }
    int n = Math.min(len - count, end - start);
    System.arraycopy(buffer, start, out, off + count, n);
    start += n;
    return count + n;
  }
}
