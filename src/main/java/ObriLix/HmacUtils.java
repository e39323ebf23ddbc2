package ObriLix;

import java.security.MessageDigest;

/**
 * HMAC (RFC 2104) over a MessageDigest with a 64-byte block, such as SHA1 or MD5.
 */
class HmacUtils
{
  private static final int BLOCK_SIZE = 64;

  /**
   * Returns the key as one block: a key longer than the block is hashed first, and the
   * result is padded with zeros to the block size.
   */
  static byte[] normalizeKey(MessageDigest md, byte[] key)
  {
    if (key.length > BLOCK_SIZE)
    {
      md.reset();
      key = md.digest(key);
    }
    byte[] block = new byte[BLOCK_SIZE];
    System.arraycopy(key, 0, block, 0, key.length);
    return block;
  }

  /**
   * Computes hash((key ^ opad) || hash((key ^ ipad) || data)).
   */
  static byte[] hmac(MessageDigest md, byte[] key, byte[] data)
  {
    byte[] block = normalizeKey(md, key);
    byte[] innerPad = new byte[BLOCK_SIZE];
    byte[] outerPad = new byte[BLOCK_SIZE];
    for (int i = 0; i < BLOCK_SIZE; i++)
    {
      innerPad[i] = (byte)(block[i] ^ 0x36);
      outerPad[i] = (byte)(block[i] ^ 0x5c);
    }
    md.reset();
    md.update(innerPad);
    md.update(data);
    byte[] inner = md.digest();
    md.update(outerPad);
    md.update(inner);
    return md.digest();
  }
}
