package ObriLix;

import java.io.UnsupportedEncodingException;

public class Pkcs12KeyDeriver
{
  private String digestAlgorithm = "MD5";
  private String password = "";
  private byte[] salt = new byte[0];

  public Pkcs12KeyDeriver()
  {
  }

  public void setDigestAlgorithm(String algname)
  {
    digestAlgorithm = algname;
  }

  public void setPassword(String value)
  {
    password = value;
  }

  public void setSalt(byte[] value)
  {
    salt = value;
  }

  public byte[] deriveKey(int iters, int len)
                   throws CryptoException, UnsupportedEncodingException, CloneNotSupportedException
  {
    byte[] d = new byte[64];
    for (int i = 0; i < 64; i++)
    {
      d[i] = 1;
    }
    return derive(iters, d, len);
  }

  public byte[] deriveIv(int iters, int len)
                  throws CryptoException, UnsupportedEncodingException, CloneNotSupportedException
  {
    byte[] d = new byte[64];
    for (int i = 0; i < 64; i++)
    {
      d[i] = 2;
    }
    return derive(iters, d, len);
  }

  /**
   * Generate a key in a PKCS #12 compatible manner.
   */
  private byte[] derive(int iters, byte[] d, int len)
               throws CryptoException, UnsupportedEncodingException, CloneNotSupportedException
  {
    HashAlgorithm md = HashAlgorithm.create(digestAlgorithm);
    int u = md.getDigestBits() / 8;
    int v = 64;
    byte[] s;
    byte[] p;
    byte[] a;

    // Build S (salt) block.
    if ((salt == null) || (salt.length == 0))
    {
      s = CryptoProvider.EMPTY_BYTES;
    }
    else
    {
      s = new byte[v * (int)Math.ceil((double)salt.length / (double)v)];
      for (int i = 0; i < s.length; i++)
      {
        s[i] = salt[i % salt.length];
      }
    }

    // Build P (password) block.
    byte[] pw = encodePassword();
    if ((pw == null) || (pw.length == 0))
    {
      p = CryptoProvider.EMPTY_BYTES;
    }
    else
    {
      p = new byte[v * (int)Math.ceil((double)pw.length / (double)v)];
      for (int i = 0; i < p.length; i++)
      {
        p[i] = pw[i % pw.length];
      }
    }

    // Build I block.
    ByteBuilder3 iBlock = new ByteBuilder3();
    iBlock.append(s);
    iBlock.append(p);
    byte[] i = iBlock.toByteArray();

    // Iterate to produce the key.
    byte[] dout = CryptoProvider.EMPTY_BYTES;
    for (int c = (int)Math.ceil((double)len / (double)u); c > 0; c--)
    {
      md.reset();

      // Apply D (diversifier).
      md.processBlock(d, 0, d.length, d, 0);

      // Apply I (S and P) and hash.
      md.processFinal(i, 0, i.length);

      // Separate this into the current 'A'.
      a = Base64Utils.digestBytes(md);

      // Hash 'A' a total of 'iters' times.
      for (int j = 1; j < iters; j++)
      {
        md.reset();
        a = md.digest(a);
      }

      // Build B.
      byte[] b = new byte[64];
      for (int j = 0; j < b.length; j++)
      {
        b[j] = a[j % a.length];
      }

      // Adjust I.
      for (int j = 0; j < (i.length / 64); j++)
      {
        int val = 1;
        for (int k = b.length - 1; k >= 0; k--)
        {
          val += b[k] & 0xFF;
          val += i[j * 64 + k] & 0xFF;
          i[j * 64 + k] = (byte)val;
          val >>= 8;
        }
      }

      // Append to the derived key.
      byte[] tmp = CodecUtil.copyBytes(dout);
      dout = new byte[tmp.length + a.length];
      System.arraycopy(tmp, 0, dout, 0, tmp.length);
      System.arraycopy(a, 0, dout, tmp.length, a.length);
    }

    // Drop the output size down to the requested output size.
    ByteBuilder3 builder = new ByteBuilder3();
    builder.append(dout);
    return builder.subBytes(0, len);
  }

  /**
   * Encodes the password as UTF-16BE followed by a two-byte null terminator.
   * An empty password yields an empty array.
   */
  private byte[] encodePassword() throws UnsupportedEncodingException
  {
    if (password.length() == 0)
    {
      return CryptoProvider.EMPTY_BYTES;
    }
    byte[] b = new byte[(password.length() + 1) * 2];
    byte[] tmp = password.getBytes("UTF-16BE");
    System.arraycopy(tmp, 0, b, 0, tmp.length);
    return b;
  }
}
