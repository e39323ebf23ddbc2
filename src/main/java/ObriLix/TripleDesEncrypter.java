/*
 * Encrypts each buffered block with Triple DES on top of CipherBlockMode, using key schedules
 * expanded from the key at offsets 0, 8 and, for a 24-byte key, 16. Any other key length reuses
 * the first schedule as the third.
 */
package ObriLix;

/****
 * Implements the encryption functions for Triple DES.
 */

class TripleDesEncrypter extends CipherBlockMode {
    private int[] keyA = new int[32];
    private int[] keyB = new int[32];
    private int[] keyC = new int[32];

    TripleDesEncrypter(byte[] key, byte[] initVector,
                       int cipherMode, int padding)
            throws CloneNotSupportedException {
        super(initVector, 8, 8, cipherMode, padding);
        DesCipher.expandKey(key, 0, keyA);
        DesCipher.expandKey(key, 8, keyB);
        if (key.length == 24) {
            keyC = new int[32];
            DesCipher.expandKey(key, 16, keyC);
        } else {
            keyC = keyA;
        }

        decryptMode = true;
        finalized = true;
    }

    protected void encryptBlock() {
        BlockCipherHelper.encrypt(buffer, keyA, keyB, keyC);
    }
}
