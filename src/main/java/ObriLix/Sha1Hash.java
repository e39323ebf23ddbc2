package ObriLix;

/**
 * Implementation of the HMAC-SHA1 keyed hash algorithm.
 */

public class Sha1Hash extends KeyedDigestBase {

  /**
   * Public Sha1Hash.Sha1Hash method.
   * 
   * @throws CryptoException
   *           if unable to initialize
   */
  public Sha1Hash() throws CryptoException, CloneNotSupportedException {
    // A null key is passed through to the keyed constructor, which the base class receives
    // unchanged.
    this(null);
  }

  /**
   * Public Sha1Hash.Sha1Hash method.
   *
   * @param key A byte[].
   * @throws CryptoException
   *           if unable to initialize
   */
  public Sha1Hash(byte[] key) throws CryptoException,
      CloneNotSupportedException {
    // Passes the algorithm name "SHA1" to the base class.
    super("SHA1", key);
  }
}
