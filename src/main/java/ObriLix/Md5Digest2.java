package ObriLix;

import java.security.MessageDigest;

/**
 * MD5 with a 16-byte digest, computed by the platform's MessageDigest "MD5".
 */
public class Md5Digest2 extends Digest {

  /** The platform digest doing the work. */
  private MessageDigest engine;

  /**
   * Public Md5Digest2.Md5Digest2 method.
   */
  public Md5Digest2() throws CryptoProviderException {
    // 128 is the digest size in bits.
    this("MD5", 128);
  }

  /**
   * The platform's MessageDigest of the given name, with a digest size in bits.
   */
  protected Md5Digest2(String name, int bits) throws CryptoProviderException {
    super();
    digestSize = bits;
    try {
      engine = MessageDigest.getInstance(name);
    } catch (Exception ex) {
      throw new CryptoProviderException("Hash algorithm " + name + " is not supported: " + ex.getMessage());
    }
  }

  /**
   * Public void Md5Digest2.reset.
   */
  public void reset() {
    engine.reset();
  }

  /**
   * Protected byte[] Md5Digest2.finish method; the digest starts over afterwards.
   * 
   * @return A byte[].
   */
  protected byte[] finish() {
    digestValue = engine.digest();
    return digestValue;
  }

  /**
   * Protected void Md5Digest2.update method.
   */
  protected void update(byte[] data, int offset, int length) {
    if (data == null) {
      throw new NullParameterException("data");
    }
    engine.update(data, offset, length);
  }
}
