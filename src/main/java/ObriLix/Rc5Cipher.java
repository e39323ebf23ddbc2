package ObriLix;

/**
 * Implements the encryption functions for RC5-32/12 (64-bit block, 12 rounds), the cipher of
 * BlockCipherSpec. The statics hold the key expansion and the block functions.
 */
class Rc5Cipher extends CipherBlockMode {

    private static final int ROUNDS = 12;

    private int[] subkeys;

    Rc5Cipher(byte[] key, byte[] initVector, int cipherMode, int padding)
            throws CloneNotSupportedException {
        super(initVector, 8, key.length, cipherMode, padding);
        subkeys = expandKey(key);
    }

    protected void encryptBlock() {
        encryptBlock(buffer, subkeys);
    }

    /**
     * Expands the key into the 2*(rounds+1) words of the key table.
     */
    static int[] expandKey(byte[] key) {
        int c = Math.max(1, (key.length + 3) / 4);
        int[] l = new int[c];
        for (int i = key.length - 1; i >= 0; i--) {
            l[i / 4] = (l[i / 4] << 8) | (key[i] & 0xff);
        }
        int[] s = new int[2 * (ROUNDS + 1)];
        s[0] = 0xb7e15163;
        for (int i = 1; i < s.length; i++) {
            s[i] = s[i - 1] + 0x9e3779b9;
        }
        int a = 0, b = 0;
        for (int k = 0, i = 0, j = 0; k < 3 * Math.max(s.length, c); k++) {
            a = s[i] = Integer.rotateLeft(s[i] + a + b, 3);
            b = l[j] = Integer.rotateLeft(l[j] + a + b, a + b);
            i = (i + 1) % s.length;
            j = (j + 1) % c;
        }
        return s;
    }

    /** Encrypts the 8-byte block (two little-endian words) in place. */
    static void encryptBlock(byte[] block, int[] s) {
        int a = toWord(block, 0) + s[0];
        int b = toWord(block, 4) + s[1];
        for (int i = 1; i <= ROUNDS; i++) {
            a = Integer.rotateLeft(a ^ b, b) + s[2 * i];
            b = Integer.rotateLeft(b ^ a, a) + s[2 * i + 1];
        }
        fromWord(a, block, 0);
        fromWord(b, block, 4);
    }

    /** Decrypts the 8-byte block (two little-endian words) in place. */
    static void decryptBlock(byte[] block, int[] s) {
        int a = toWord(block, 0);
        int b = toWord(block, 4);
        for (int i = ROUNDS; i >= 1; i--) {
            b = Integer.rotateRight(b - s[2 * i + 1], a) ^ a;
            a = Integer.rotateRight(a - s[2 * i], b) ^ b;
        }
        fromWord(a - s[0], block, 0);
        fromWord(b - s[1], block, 4);
    }

    private static int toWord(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
            | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    private static void fromWord(int word, byte[] data, int offset) {
        data[offset] = (byte) word;
        data[offset + 1] = (byte) (word >>> 8);
        data[offset + 2] = (byte) (word >>> 16);
        data[offset + 3] = (byte) (word >>> 24);
    }
}
