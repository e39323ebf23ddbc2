/*
 * Checks the hash, HMAC, triple-DES and BER code against published known answers and against the
 * JDK's own MessageDigest and Cipher. MD4, MD5 and SHA-1 are tested with fixed strings from their
 * RFCs. The block-wise hashing and CBC tests compare with JDK output over many input lengths, so
 * padding edges are covered without hand-written vectors. Each test builds its own provider,
 * cipher or reader, and only static helpers and one constant are shared. The BER tests feed fixed
 * byte sequences through a memory buffer and a file stream, then check that each read stops
 * exactly at an element boundary.
 */
package ObriLix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoTest {

  /**
   * ISO-8859-1 maps each char below 256 to one byte of the same value, so test strings become
   * exactly the bytes the RFC vectors hash.
   */
  private static byte[] b(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }
  private static String hex(byte[] d) { return HexFormat.of().formatHex(d); }
  /**
   * Builds an n-byte key of one repeated byte, which is how the RFC 2202 keys are written, e.g.
   * fill(16, 0x0b).
   */
  private static byte[] fill(int n, int v) { byte[] k = new byte[n]; Arrays.fill(k, (byte) v); return k; }

  private static byte[] unhex(String s) { return HexFormat.of().parseHex(s); }

  /**
   * Shared by the HMAC loop and the HmacUtils test, so both check the same long-key vector.
   */
  private static final String LONG_KEY_DATA = "Test Using Larger Than Block-Size Key - Hash Key First";

  @Test
  void hashesMatchKnownAnswers() throws Exception {
    DefaultCryptoProvider p = new DefaultCryptoProvider();
    // RFC 1320 (MD4, the NT hash of NTLM); 62 bytes needs the extra padding block
    String[][] md4 = {
      {"", "31d6cfe0d16ae931b73c59d7e0c089c0"},
      {"abc", "a448017aaf21d8525fc10ae87aa6729d"},
      {"message digest", "d9130a8164549fe818874806e1c7014b"},
      {"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", "043f8582f241db351ce627e153e7f0e4"},
      {"12345678901234567890123456789012345678901234567890123456789012345678901234567890",
        "e33b4ddc9c38f2199c3e7b164fcc0536"}};
    // One hash object serves every vector, so digest must start each call from a fresh state;
    // otherwise the second vector would fail.
    HashAlgorithm h = p.createHash("md4");
    for (String[] v : md4) assertEquals(v[1], hex(h.digest(b(v[0]))), "MD4 " + v[0]);
    // RFC 1321 / FIPS 180
    assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(HashAlgorithm.create("MD5").digest(b("abc"))));
    // With empty input, the only block hashed is the padding block.
    assertEquals("d41d8cd98f00b204e9800998ecf8427e", hex(p.createHash("md5").digest(new byte[0])));
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(HashAlgorithm.create("SHA1").digest(b("abc"))));
    assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1",
        hex(p.createHash("sha1").digest(b("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"))));
  }

  @Test
  void blockwiseHashingMatchesJdkAcrossPaddingBoundaries() throws Exception {
    byte[] data = new byte[200];
    new Random(1).nextBytes(data);
    String[][] algs = {{"SHA1", "SHA-1"}, {"MD5", "MD5"}};
    for (String[] a : algs) {
      HashAlgorithm h = HashAlgorithm.create(a[0]);
      // Lengths 0 to 130 cross the 56-byte point, where the length field no longer fits in the
      // last block, and the 64 and 128-byte block edges.
      for (int len = 0; len <= 130; len++) {
        byte[] want = MessageDigest.getInstance(a[1]).digest(Arrays.copyOf(data, len));
        // h is reused across lengths, so without reset the previous length's state would leak into
        // this digest.
        h.reset();
        // For example, len 100 gives cut 33: 33 bytes go through processBlock, and processFinal
        // hashes the remaining 67.
        int cut = len / 3;
        byte[] out = new byte[cut];
        // processBlock returns the count it took and copies its input to out unchanged, as the
        // next assertion checks.
        assertEquals(cut, h.processBlock(data, 0, cut, out, 0));
        assertArrayEquals(Arrays.copyOf(data, cut), out);
        h.processFinal(data, cut, len - cut);
        // The digest is read from getDigestValue after processFinal, not from processFinal's
        // return.
        assertArrayEquals(want, h.getDigestValue(), a[0] + " len " + len);
      }
    }
  }

  @Test
  void hmacMd5AndSha1MatchRfc2202() throws Exception {
    // Keys and data pair by index with the md5 and sha1 strings below. The 80-byte key is longer
    // than the 64-byte block, so it must be hashed first.
    byte[][] keys = {fill(16, 0x0b), b("Jefe"), fill(80, 0xaa), new byte[0]};
    byte[][] data = {b("Hi There"), b("what do ya want for nothing?"), b(LONG_KEY_DATA), new byte[0]};
    String[] md5 = {"9294727a3638bb1c13f48ef8158bfc9d", "750c783e6ab0b503eaa86e310a5db738",
        "6b1ab7fe4bd7bf8f0b62e6ce61b9d0cd", "74e6f7298a9c2d168935f58c001bad88"};
    String[] sha1 = {"675b0b3a1b4ddf4e124872da6c2f632bfed957e9", "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
        "aa4ae5e15272d00e95705637ce8a3b55ed402112", "fbdb1d1b18aa6c08324b7d64b71fb76370690e1d"};
    for (int i = 0; i < keys.length; i++) {
      HashAlgorithm m = new Md5Digest3(keys[i]);
      assertEquals(md5[i], hex(m.digest(data[i])), "HMAC-MD5 " + i);
      // A second digest on the same object must give the same MAC, so digest leaves the keyed
      // state ready for reuse.
      assertEquals(md5[i], hex(m.digest(data[i])), "HMAC-MD5 reused " + i);
      // the encoders' HMAC path: digestStream
      HashAlgorithm s = new Sha1Hash(keys[i]);
      assertEquals(sha1[i], hex(s.digestStream(new ByteArrayInputStream(data[i]))), "HMAC-SHA1 " + i);
    }
  }

  @Test
  void hmacUtilsAsOAuthSignsIt() throws Exception {
    // as OAuthRequest calls it: hmac(md, normalizeKey(md, key), data); a key longer than the block is hashed first
    byte[] sig = HmacUtils.hmac(MessageDigest.getInstance("SHA1"),
        HmacUtils.normalizeKey(MessageDigest.getInstance("SHA1"), fill(80, 0xaa)), b(LONG_KEY_DATA));
    // This is the same long-key SHA-1 answer as in the loop above, so HmacUtils and the keyed hash
    // must agree.
    assertEquals("aa4ae5e15272d00e95705637ce8a3b55ed402112", hex(sig), "HMAC-SHA1 long key");
  }

  private static byte[] jdk(int mode, byte[] key24, byte[] iv, byte[] in) throws Exception {
    // PKCS5 padding over 8-byte DES blocks pads the same way as PKCS7 on an 8-byte block, so this
    // serves as the reference.
    Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    c.init(mode, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(iv));
    return c.doFinal(in);
  }

  @Test
  void tripleDesCbcPkcs7MatchesJdk() throws Exception {
    Random r = new Random(7);
    byte[] key = new byte[24], iv = new byte[8], data = new byte[40];
    r.nextBytes(key); r.nextBytes(iv); r.nextBytes(data);
    // key16 is the two-key form. k1k2k1 copies its first 8 bytes into bytes 16 to 23, giving the
    // 24-byte key the JDK needs for the same cipher.
    byte[] key16 = Arrays.copyOf(key, 16);
    byte[] k1k2k1 = Arrays.copyOf(key, 24);
    System.arraycopy(key, 0, k1k2k1, 16, 8);

    // defaults: CBC (1), PKCS7 (2)
    BlockCipherBase2 des3 = new DefaultCryptoProvider().createSymmetric("3des");
    des3.setKey(key);
    // The lengths cover empty input and inputs under, at and over one and two blocks. Len 8 gets a
    // whole padding block, so 16 bytes come out.
    for (int len : new int[] {0, 1, 7, 8, 9, 16, 23, 40}) {
      byte[] plain = Arrays.copyOf(data, len);
      // setKey stored the key in keyData, which is passed back here. A fresh encryptor for each
      // length keeps one chain from running into the next.
      byte[] enc = des3.createEncryptor(des3.keyData, iv).processFinal(plain, 0, len);
      assertArrayEquals(jdk(Cipher.ENCRYPT_MODE, key, iv, plain), enc, "encrypt len " + len);
      assertArrayEquals(plain, des3.createDecryptor(des3.keyData, iv).processFinal(enc, 0, enc.length),
          "decrypt len " + len);
    }

    // two-key form is K1 K2 K1; block by block, then the final part, continues the chain
    byte[] want = jdk(Cipher.ENCRYPT_MODE, k1k2k1, iv, data);
    BlockTransform e = des3.createEncryptor(key16, iv);
    byte[] enc = new byte[want.length];
    // The first 16 bytes are two whole blocks, written at once. processFinal then encrypts the
    // last 24 bytes plus a full padding block, chained from block two, giving 32 bytes, so want is
    // 48 bytes long.
    assertEquals(16, e.processBlock(data, 0, 16, enc, 0));
    byte[] rest = e.processFinal(data, 16, 24);
    System.arraycopy(rest, 0, enc, 16, rest.length);
    assertArrayEquals(want, enc);
    BlockTransform d = des3.createDecryptor(key16, iv);
    byte[] dec = new byte[40];
    d.processBlock(want, 0, 16, dec, 0);
    // Given the final 32 ciphertext bytes, processFinal returns the 24 plaintext bytes with the
    // padding stripped.
    System.arraycopy(d.processFinal(want, 16, 32), 0, dec, 16, 24);
    assertArrayEquals(data, dec);

    // JDK ciphertext with a wrong key: padding check fails; a ragged length is refused
    byte[] bad = jdk(Cipher.ENCRYPT_MODE, key, iv, data);
    byte[] other = key.clone();
    // Flipping one bit of the third key part garbles every decrypted block, so the last block's
    // padding no longer checks out and a CryptoException is expected.
    other[20] ^= 0x10;
    assertThrows(CryptoException.class, () -> des3.createDecryptor(other, iv).processFinal(bad, 0, bad.length));
    // 15 is not a multiple of the 8-byte block, so this input is refused outright.
    assertThrows(CryptoException.class, () -> des3.createDecryptor(key, iv).processFinal(bad, 0, 15));
  }

  @Test
  void berReaderKeepsElementBoundaries() throws Exception {
    // an indefinite-length OCTET STRING then a short-form one; a five-byte INTEGER 300 then INTEGER 7
    BerBuffer r = new BerBuffer(unhex("24800401410000" + "040142" + "0205000000012c" + "020107"));
    // readContent returns the content of an indefinite-length element the same as a short-form
    // one, and leaves the reader at the next element.
    assertArrayEquals(b("A"), r.readContent());
    assertArrayEquals(b("B"), r.readContent());
    // readInteger must consume all content bytes, leading zeros included, or the INTEGER 7 after
    // it would be misread.
    assertEquals(300, r.readInteger());
    assertEquals(7, r.readInteger());
    // an OID under a context tag is written and read back under that tag
    StringField oid = new StringField();
    oid.oid = "1.2.840.113549";
    // The context tag replaces the universal one as the first encoded byte, so decoding has to be
    // given the same tag.
    oid.setTag(0x80);
    byte[] enc = oid.encode();
    assertEquals(0x80, enc[0] & 0xff);
    StringField back = new StringField();
    back.setTag(0x80);
    back.decodeBytes(enc);
    assertEquals("1.2.840.113549", back.oid);
  }

  @Test
  void berStreamReaderLooksAheadAndStopsAtEnd(@TempDir Path dir) throws Exception {
    // "A", "B", then an element that claims five bytes and has two
    Path f = Files.write(dir.resolve("three.ber"), unhex("040141" + "040142" + "04054344"));
    try (FileInputStream in = new FileInputStream(f.toFile())) {
      // The file stream is read through a second BerBuffer over a 64-byte array. hasMore and atEnd
      // look ahead without consuming an element.
      BerBuffer r = new BerBuffer(in, null, 0, new BerBuffer(new byte[64]));
      assertTrue(r.hasMore());
      assertArrayEquals(b("A"), r.readContent());
      assertFalse(r.atEnd());
      assertArrayEquals(b("B"), r.readContent());
      // The third element claims five content bytes but the file ends after two, so readContent
      // throws, and after that the reader reports that it is at the end.
      ObriLixException ex = assertThrows(ObriLixException.class, r::readContent);
      assertEquals(447, ex.getErrorCode());
      assertTrue(r.atEnd());
    }
  }
}
