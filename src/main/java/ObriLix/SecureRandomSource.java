package ObriLix;

import java.security.SecureRandom;

/**
 * Random number generator backed by the platform's SecureRandom.
 */
public class SecureRandomSource extends ByteConsumer
{
  private SecureRandom random = new SecureRandom();

  public SecureRandomSource()
  {
  }

  public void getBytes(byte[] data)
  {
    random.nextBytes(data);
  }
}
