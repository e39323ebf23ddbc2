package ObriLix;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base class of the symmetric algorithms: holds the key, the IV, the chaining mode and the
 * padding, and creates the encrypt and decrypt transforms. Sizes are in bits. Chaining modes
 * (cipherMode): 1 CBC, 2 ECB, 3 OFB, 4 CFB. Padding: 1 none, 2 PKCS7, 3 zeros.
 */
public abstract class BlockCipherBase2 {

    protected CipherParams[] keySizeRanges = new CipherParams[0];
    protected CipherParams[] blockSizeRanges = new CipherParams[0];
    protected int blockSize = 0;
    protected int feedbackSize = 0;
    protected int keySize = 0;
    protected int cipherMode = 1;
    protected int padding = 2;
    protected byte[] keyData = null;
    protected byte[] ivData = null;

    /**
     * Sets the key; its size must be one of keySizeRanges.
     */
    public void setKey(byte[] key) throws CryptoException, CloneNotSupportedException {
        boolean legal = false;
        for (int i = 0; i < keySizeRanges.length; i++) {
            legal |= keySizeRanges[i].isLegal(key.length * 8);
        }
        if (!legal) {
            throw new CryptoException("Specified key is not a valid size for this algorithm.");
        }
        keyData = (byte[]) key.clone();
        keySize = key.length * 8;
    }

    public void setIv(byte[] iv) throws CloneNotSupportedException {
        ivData = (byte[]) iv.clone();
    }

    /**
     * Makes a random key of keySize bits, or of the largest legal size when keySize is not set.
     */
    public void generateKey() throws CryptoException, CloneNotSupportedException {
        int bits = (keySize > 0) ? keySize : keySizeRanges[0].maxSize;
        setKey(Base64Utils.randomBytes(bits / 8));
    }

    /**
     * Makes a random IV of one block.
     */
    public void generateIv() throws CloneNotSupportedException {
        setIv(Base64Utils.randomBytes(blockSize / 8));
    }

    public abstract BlockTransform createEncryptor(byte[] key, byte[] iv) throws CloneNotSupportedException;

    public abstract BlockTransform createDecryptor(byte[] key, byte[] iv) throws CloneNotSupportedException;

    /**
     * Creates the platform cipher "name/ECB/NoPadding" for one block in the given direction.
     */
    static Cipher platformCipher(String name, byte[] key, int direction) {
        try {
            Cipher cipher = Cipher.getInstance(name + "/ECB/NoPadding");
            cipher.init(direction, new SecretKeySpec(key, name));
            return cipher;
        } catch (Exception e) {
            throw new CryptoException(e, 700, "Could not create " + name + " cipher: " + ObriLixException.messageOf(e));
        }
    }

    /**
     * Runs the platform cipher on one block in place.
     */
    static void runBlock(Cipher cipher, byte[] block) {
        try {
            cipher.doFinal(block, 0, block.length, block, 0);
        } catch (Exception e) {
            throw new CryptoException(e, 700, ObriLixException.messageOf(e));
        }
    }

    /**
     * Encrypt transform over a platform block cipher (AES, RC2).
     */
    static class PlatformEncryptor extends CipherBlockMode {
        private Cipher cipher;

        PlatformEncryptor(String name, byte[] key, byte[] iv, int blockBytes, int cipherMode, int padding)
            throws CloneNotSupportedException {
            super(iv, blockBytes, key.length, cipherMode, padding);
            cipher = platformCipher(name, key, Cipher.ENCRYPT_MODE);
        }

        protected void encryptBlock() {
            runBlock(cipher, buffer);
        }
    }

    /**
     * Decrypt transform over a platform block cipher (AES, RC2); the feedback modes use the
     * forward transform.
     */
    static class PlatformDecryptor extends BaseCipherOrMode {
        private Cipher cipher;

        PlatformDecryptor(String name, byte[] key, byte[] iv, int blockBytes, int cipherMode, int padding)
            throws CloneNotSupportedException {
            super(iv, blockBytes, key.length, cipherMode, padding);
            cipher = platformCipher(name, key,
                (cipherMode == 4 || cipherMode == 3) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
        }

        protected void transform() {
            runBlock(cipher, buffer);
        }
    }
}
