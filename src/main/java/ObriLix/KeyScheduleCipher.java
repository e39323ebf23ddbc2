package ObriLix;

/**
 * Defines an object that will perform encryption/decryption on a single
 * 64-bit block of data.
 */
class KeyScheduleCipher extends BaseCipherOrMode {

    private int[] subkeys = new int[32];

    /**
     * Constructs this object.
     *
     * @param key byte array containing key material.
     * @param iv the initial feedback block.
     * @param cipherMode the cipher mode.
     * @param padding the padding mode.
     */
    KeyScheduleCipher(byte[] key, byte[] iv, int cipherMode, int padding)
        throws CloneNotSupportedException {

        // Both block size and key size are 8 bytes; iv becomes the chaining register feedback.
        super(iv, 8, 8, cipherMode, padding);
        // Fills the 32 subkeys once; later blocks reuse them.
        DesCipher.expandKey(key, 0, subkeys);
        decryptMode = true;
        finalized = true;
    }

    /*
     * Transform the data in the buffer. The feedback modes always use the
     * forward transform.
     */
    protected void transform() {
        // Modes 3 and 4 use feedback, so they need the forward transform both ways; other modes
        // use the inverse transform.
        if (cipherMode == 4 || cipherMode == 3) {
            DesCipher.encryptBlock(buffer, subkeys);
        } else {
            DesCipher.decryptBlock(buffer, subkeys);
        }
    }
}
