package ObriLix;

/**
 * Packs a value into bytes and reads it back; the byte order is up to the subclass.
 */
abstract class Checksum {

  /** Writes value into data[offset..offset+length). */
  public abstract void update(long value, byte[] data, int offset, int length);

  /** Reads the value stored in data[offset..offset+length). */
  public abstract long computeChecksum(byte[] data, int offset, int length);
}
