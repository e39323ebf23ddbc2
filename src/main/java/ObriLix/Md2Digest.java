package ObriLix;

import java.security.MessageDigest;

/**
 * MD2 with a 16-byte digest, computed by the platform's MessageDigest "MD2".
 */
public class Md2Digest extends Digest {

  /** The platform digest doing the work. */
  private MessageDigest engine;

  /**
   * Public Md2Digest.Md2Digest method.
   */
  public Md2Digest() throws CryptoProviderException {
    super();
    // 128 is the digest size in bits.
    byteCount = 128;
    try {
      engine = MessageDigest.getInstance("MD2");
    } catch (Exception ex) {
      throw new CryptoProviderException("Hash algorithm MD2 is not supported: " + ex.getMessage());
    }
  }

  /**
   * Public void Md2Digest.reset.
   */
  public void reset() {
    engine.reset();
  }

  /**
   * Protected byte[] Md2Digest.finish method; the digest starts over afterwards.
   * 
   * @return A byte[].
   */
  protected byte[] finish() {
    digestValue = engine.digest();
    return digestValue;
  }

  /**
   * Protected void Md2Digest.update method.
   */
  protected void update(byte[] data, int offset, int length) {
    if (data == null) {
      throw new NullParameterException("data");
    }
    engine.update(data, offset, length);
  }
}
