package ObriLix;

/**
 * MD2 with a 16-byte digest, computed by the platform's MessageDigest "MD2".
 */
public class Md2Digest extends Md5Digest2 {

  /**
   * Public Md2Digest.Md2Digest method.
   */
  public Md2Digest() throws CryptoProviderException {
    // 128 is the digest size in bits.
    super("MD2", 128);
  }
}
