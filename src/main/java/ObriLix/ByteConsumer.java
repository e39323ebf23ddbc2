package ObriLix;

/**
 * Base class of the random number generators a crypto provider creates.
 */
public abstract class ByteConsumer
{
  /**
   * Fills the array with random bytes.
   */
  public abstract void getBytes(byte[] data);
}
