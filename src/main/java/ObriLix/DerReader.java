package ObriLix;

/**
 * Reads the fields of an SSH key blob: 32-bit big-endian values, strings of bytes with a 32-bit
 * byte length (as SSH public keys hold their integers), and integers with a 32-bit bit count (as
 * ssh.com private keys hold them).
 */
class DerReader {

  private byte[] data;
  private int position = 0;

  public DerReader(byte[] data) {
    this.data = data;
  }

  /**
   * Reads a string: a 32-bit byte length, then the bytes.
   */
  public byte[] readBytes() {
    return take(readInt());
  }

  /**
   * Reads an integer: a 32-bit bit count, then its bytes, big-endian.
   */
  public byte[] readIntegerBytes() {
    return take((readInt() + 7) / 8);
  }

  /**
   * Skips a 32-bit value.
   */
  public void skipElement() {
    take(4);
  }

  private int readInt() {
    byte[] b = take(4);
    return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
  }

  private byte[] take(int count) {
    if ((count < 0) || (count > data.length - position)) {
      throw new ObriLixException(280, "Key data is truncated.");
    }
    byte[] result = new byte[count];
    System.arraycopy(data, position, result, 0, count);
    position += count;
    return result;
  }
}
