package ObriLix;

/**
 * Runs MD5 and SHA-1 side by side. The 36-byte output is the 16 MD5 bytes followed by the 20 SHA-1
 * bytes.
 */
public class Md5Sha1Hash extends HashAlgorithm {

  private HashAlgorithm firstDigest;
  private HashAlgorithm secondDigest;

  protected void update(byte[] data, int offset, int length) throws CryptoException {
    if (data == null) {
      throw new NullParameterException("data");
    }
    firstDigest.processBlock(data, offset, length, data, offset);
    secondDigest.processBlock(data, offset, length, data, offset);
  }

  // Finishes both digests and returns their values joined together.
  protected byte[] finish() throws CryptoException {
    byte[] empty = new byte[0];
    // Feeding an empty final block closes each inner digest before its value is read.
    firstDigest.processFinal(empty, 0, empty.length);
    secondDigest.processFinal(empty, 0, empty.length);

    byte[] firstValue = firstDigest.getDigestValue();
    byte[] secondValue = secondDigest.getDigestValue();
    digestValue = new byte[digestBits / 8];
    System.arraycopy(firstValue, 0, digestValue, 0, firstValue.length);
    System.arraycopy(secondValue, 0, digestValue, firstValue.length, secondValue.length);
    return digestValue;
  }

  public Md5Sha1Hash() throws CryptoException {
    digestBits = 288;
    reset();
  }

  // Creates fresh inner digests.
  public void reset() throws CryptoException {
    firstDigest = new Md5Algorithm();
    secondDigest = HashAlgorithm.create("SHA1");
  }

}
