package ObriLix;

/**
 * Implements the decryption functions for the RC5-32/12 cipher of BlockCipherSpec; the block
 * functions are those of Rc5Cipher.
 */
class BlowfishCbcCipher extends BaseCipherOrMode {

    private int[] subkeys;

    BlowfishCbcCipher(byte[] key, byte[] initVector, int cipherMode, int padding)
            throws CloneNotSupportedException {
        super(initVector, 8, key.length, cipherMode, padding);
        subkeys = Rc5Cipher.expandKey(key);
    }

    protected void transform() {
        // The feedback modes use the forward transform in both directions.
        if (cipherMode == 4 ||
                cipherMode == 3) {
            Rc5Cipher.encryptBlock(buffer, subkeys);
        } else {
            Rc5Cipher.decryptBlock(buffer, subkeys);
        }
    }
}
