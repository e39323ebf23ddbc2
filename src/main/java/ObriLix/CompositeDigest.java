/*
 * Feeds the same input to two inner digests and returns their two values joined into one 36-byte
 * result, with the first digest's bytes first.
 */
package ObriLix;

public class CompositeDigest extends Digest {

  private Digest firstDigest;
  private Digest secondDigest;

  protected void update(byte[] data, int offset, int length) throws CryptoProviderException {
    if (data == null) {
      throw new NullParameterException("data");
    }
    // Both digests receive the identical range, so their states advance together.
    firstDigest.updateInto(data, offset, length, data, offset);
    secondDigest.updateInto(data, offset, length, data, offset);
  }

  // Finishes both digests and returns their values joined together.
  protected byte[] finish() throws CryptoProviderException {
    byte[] empty = new byte[0];
    // Digesting an empty block finalizes each inner digest without adding data.
    firstDigest.digestBlock(empty, 0, empty.length);
    secondDigest.digestBlock(empty, 0, empty.length);

    byte[] firstValue = firstDigest.getDigest();
    byte[] secondValue = secondDigest.getDigest();
    // The fixed 36-byte array must hold both values or arraycopy throws. A 16-byte value and a
    // 20-byte value fill it exactly.
    digestValue = new byte[digestSize];
    System.arraycopy(firstValue, 0, digestValue, 0, firstValue.length);
    System.arraycopy(secondValue, 0, digestValue, firstValue.length, secondValue.length);
    return digestValue;
  }

  public CompositeDigest() {
    digestSize = 36;
    try {
      // A failure in reset is swallowed here, leaving the inner digests unset.
      reset();
    }
    catch (Exception ignored) {
    }
  }

  // Creates fresh inner digests.
  public void reset() throws CryptoProviderException {
    firstDigest = new Md5Digest2();
    secondDigest = Digest.create("SHA1");
  }

}
