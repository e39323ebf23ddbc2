/*
 * Runs Triple DES on top of BaseCipherOrMode using key schedules expanded from the key at offsets
 * 0, 8 and, for 24-byte keys, 16. transform decrypts the buffer, except in cipher modes 3 and 4,
 * where it encrypts it.
 */
package ObriLix;

class TripleDesDecrypter extends BaseCipherOrMode {
    private int[] keyA = new int[32];
    private int[] keyB = new int[32];
    private int[] keyC = new int[32];

    TripleDesDecrypter(byte[] key, byte[] initVector,
                       int cipherMode, int padding)
            throws CloneNotSupportedException {
        super(initVector, 8, 8, cipherMode, padding);
        DesCipher.expandKey(key, 0, keyA);
        DesCipher.expandKey(key, 8, keyB);
        // Any length other than 24 reuses the first schedule as the third, so a 16-byte key runs
        // as A-B-A.
        if (key.length == 24) {
            keyC = new int[32];
            DesCipher.expandKey(key, 16, keyC);
        } else {
            keyC = keyA;
        }

        decryptMode = true;
        finalized = true;
    }

    protected void transform() {
        if (cipherMode == 4 ||
                cipherMode == 3) {
            BlockCipherHelper.encrypt(buffer, keyA, keyB, keyC);
        } else {
            BlockCipherHelper.decrypt(buffer, keyA, keyB, keyC);
        }
    }
}
