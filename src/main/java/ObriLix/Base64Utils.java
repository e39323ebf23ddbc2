package ObriLix;

/**
 * Small helpers of the crypto classes: random bytes and reading a finished hash value.
 */
public class Base64Utils
{
  /**
   * Returns count random bytes.
   */
  public static byte[] randomBytes(int count)
  {
    byte[] data = new byte[count];
    new SecureRandomSource().getBytes(data);
    return data;
  }

  /**
   * Returns the value of a hash that processFinal has completed.
   */
  public static byte[] digestBytes(HashAlgorithm hash)
  {
    return hash.getDigestValue();
  }

  /**
   * Completes the hash over what was fed in so far and returns its value.
   */
  public static byte[] getHash(HashAlgorithm hash) throws CryptoException
  {
    hash.processFinal(CryptoProvider.EMPTY_BYTES, 0, 0);
    return hash.getDigestValue();
  }
}
