package ObriLix;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for hash algorithms. Most hashes share similar if not
 * identical mechanisms for hashing data-streams. This class abstracts this
 * functionality. Instances keep internal state and are not thread-safe.
 *
<pre>
  // This code example shows how to compute the hash of some data.

  i = HashAlgorithm.create("SHA1");
  byte[] result = i.digest(data);
</pre>
 */
public abstract class HashAlgorithm implements BlockTransform
{
  protected int digestBits = 0;
  protected byte[] digestValue = new byte[0];
  protected int bufferedCount = 0;

  /**
<pre>
  // The following code creates a MD5 hash class instance.

  i = HashAlgorithm.create("MD5");
</pre>
   */
  public static HashAlgorithm create(String algorithmName) throws CryptoException
  {
    if (algorithmName.equals("SHA1"))
    {
      return new Sha1Digest();
    }
    else if (algorithmName.equals("MD5"))
    {
      return new Md5Algorithm();
    }

    throw new CryptoException("Hash algorithm " + algorithmName + " is not supported.");
  }

  public HashAlgorithm()
  {
  }

  public int getDigestBits()
  {
    return digestBits;
  }

  public byte[] getDigestValue()
  {
    return digestValue;
  }

  public int processBlock(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws CryptoException
  {
    update(input, inOffset, length);
    System.arraycopy(input, inOffset, output, outOffset, length);
    return length;
  }

  public byte[] processFinal(byte[] bytesIn, int pos, int len) throws CryptoException
  {
    update(bytesIn, pos, len);
    digestValue = finish();

    byte[] bytesOut = new byte[len];
    System.arraycopy(bytesIn, pos, bytesOut, 0, len);
    return bytesOut;
  }

  public abstract void reset() throws CryptoException;

  /**
   * Digest an entire buffer in a single method-call.
   */
  public byte[] digest(byte[] data) throws CryptoException, CloneNotSupportedException
  {
    return digestRange(data, 0, data.length);
  }

  /**
   * Digest a range of a buffer in a single method-call.
   */
  public byte[] digestRange(byte[] data, int start, int len) throws CryptoException, CloneNotSupportedException
  {
    reset();
    update(data, start, len);
    digestValue = finish();
    return (byte[])digestValue.clone();
  }

  /**
   * Digest an entire stream in a single method-call.
   */
  public byte[] digestStream(InputStream is) throws CryptoException, IOException, CloneNotSupportedException
  {
    reset();
    byte[] data = new byte[32*1024];
    int datalen = 0;

    while ((datalen = is.read(data, 0, data.length)) > 0)
    {
      update(data, 0, datalen);
    }
    digestValue = finish();
    return (byte[])digestValue.clone();
  }

  /**
   * Updates the hash value.
   */
  protected abstract void update(byte[] data, int start, int len) throws CryptoException;

  /**
   * Returns the final digest.
   */
  protected abstract byte[] finish() throws CryptoException;
}
