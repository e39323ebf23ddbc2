/*
 * Applies three DES passes to one 8-byte block in place, as encrypt-decrypt-encrypt with three key
 * schedules, and undoes them in reverse order.
 */
package ObriLix;

public class BlockCipherHelper extends TripleDesCipher {

  static void encrypt(byte[] data, int[] key1, int[] key2, int[] key3) {
    int i;
    int[] words = new int[2];
    int pos = 0;
    // Bytes are packed little-endian, so bytes 01 02 03 04 give the word 0x04030201, and the masks
    // drop the sign extension of negative bytes. Only the first 8 bytes of data are read and
    // rewritten.
    for (i = 0; i < 2; i++) {
      words[i] = (data[pos++] & 0xff) | (data[pos++] << 8 & 0xff00) | (data[pos++] << 16 & 0xff0000)
          | (data[pos++] << 24 & 0xff000000);
    }
    DesCipher.encrypt(words, key1);
    DesCipher.decrypt(words, key2);
    DesCipher.encrypt(words, key3);
    pos = 0;
    for (i = 0; i < 2; i++) {
      data[pos++] = (byte) words[i];
      data[pos++] = (byte) (words[i] >>> 8);
      data[pos++] = (byte) (words[i] >>> 16);
      data[pos++] = (byte) (words[i] >>> 24);
    }
  }

  static void decrypt(byte[] data, int[] key1, int[] key2, int[] key3) {
    int i;
    int[] words = new int[2];
    int pos = 0;
    for (i = 0; i < 2; i++) {
      words[i] = ((data[pos++] & 0xff) | (data[pos++] << 8 & 0xff00) | (data[pos++] << 16 & 0xff0000)
          | (data[pos++] << 24 & 0xff000000));
    }
    // Decryption runs the keys in reverse (key3, then key2, then key1) with each DES direction
    // inverted, so it exactly undoes encrypt.
    DesCipher.decrypt(words, key3);
    DesCipher.encrypt(words, key2);
    DesCipher.decrypt(words, key1);
    pos = 0;
    for (i = 0; i < 2; i++) {
      data[pos++] = (byte) words[i];
      data[pos++] = (byte) (words[i] >>> 8);
      data[pos++] = (byte) (words[i] >>> 16);
      data[pos++] = (byte) (words[i] >>> 24);
    }
  }
}
