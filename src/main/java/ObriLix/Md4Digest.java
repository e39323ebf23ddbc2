package ObriLix;

/**
 * MD4 with a 16-byte digest, for the Digest family of hash classes. The rounds are those of
 * Md5Digest, the MD4 of the HashAlgorithm family.
 */
public class Md4Digest extends Digest {

  /** The MD4 engine doing the work. */
  private Md5Digest engine = new Md5Digest();

  /**
   * Public Md4Digest.Md4Digest method.
   */
  public Md4Digest() {
    super();
    // 128 is the digest size in bits.
    digestSize = 128;
  }

  /**
   * Public void Md4Digest.reset.
   */
  public void reset() {
    engine.reset();
  }

  /**
   * Protected byte[] Md4Digest.finish method; the digest starts over afterwards.
   * 
   * @return A byte[].
   */
  protected byte[] finish() {
    digestValue = engine.finish();
    return digestValue;
  }

  /**
   * Protected void Md4Digest.update method.
   */
  protected void update(byte[] data, int offset, int length) {
    engine.update(data, offset, length);
  }
}
