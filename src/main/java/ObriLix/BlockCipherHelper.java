package ObriLix;

public class BlockCipherHelper extends TripleDesCipher {

  /**
   * Triple DES in encrypt-decrypt-encrypt order on one 8-byte block, changed in place. The bytes
   * are read as two little-endian ints. data must hold at least 8 bytes.
   */
  static void encrypt(byte[] data, int[] key1, int[] key2, int[] key3) {
    int ri;
    int[] right1 = new int[2];
    int di = 0;
    for (ri = 0; ri < 2; ri++) {
      right1[ri] = ((int) data[di++] & 0xff) | ((int) data[di++] << 8 & 0xff00) | ((int) data[di++] << 16 & 0xff0000)
          | ((int) data[di++] << 24 & 0xff000000);
    }
    DesCipher.encrypt(right1, key1);
    DesCipher.decrypt(right1, key2);
    DesCipher.encrypt(right1, key3);
    di = 0;
    for (ri = 0; ri < 2; ri++) {
      data[di++] = (byte) right1[ri];
      data[di++] = (byte) (right1[ri] >>> 8);
      data[di++] = (byte) (right1[ri] >>> 16);
      data[di++] = (byte) (right1[ri] >>> 24);
    }
  }

  static void decrypt(byte[] data, int[] key1, int[] key2, int[] key3) {
    int ri;
    int[] right1 = new int[2];
    int di = 0;
    for (ri = 0; ri < 2; ri++) {
      right1[ri] = (((int) data[di++] & 0xff) | ((int) data[di++] << 8 & 0xff00) | ((int) data[di++] << 16 & 0xff0000)
          | ((int) data[di++] << 24 & 0xff000000));
    }
    // Decryption reverses the order: key3 first, key1 last.
    DesCipher.decrypt(right1, key3);
    DesCipher.encrypt(right1, key2);
    DesCipher.decrypt(right1, key1);
    di = 0;
    for (ri = 0; ri < 2; ri++) {
      data[di++] = (byte) right1[ri];
      data[di++] = (byte) (right1[ri] >>> 8);
      data[di++] = (byte) (right1[ri] >>> 16);
      data[di++] = (byte) (right1[ri] >>> 24);
    }
  }
}
