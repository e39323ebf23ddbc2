package ObriLix;

/** Defines an object that holds cipher algorithm specific properties and
creates the cipher engines through the factory create methods. */
public class BlockCipherSpec extends AbstractCipherBase {

    /** Constructs the object */
    public BlockCipherSpec() {
        // Keys from 8 to 128 in steps of 8; blockSize, feedbackSize and keySize are in bits.
        keySizeRanges = new CipherParams[] { new CipherParams(8, 128, 8) };
        blockSizeRanges = new CipherParams[] { new CipherParams(64, 64, 0) };
        blockSize = 64;
        feedbackSize = 64;
        keySize = 64;
        padding = 1;
        cipherMode = 1;
    }
    
    public void generateKey()
        throws CryptoException, CloneNotSupportedException {

        // keySize is in bits, so 64 gives 8 random key bytes.
        setKey(Base64Utils.randomBytes(keySize / 8));
    }

    public void generateIv() throws CloneNotSupportedException {

        // feedbackSize of 64 bits gives an 8-byte IV.
        setIv(Base64Utils.randomBytes(feedbackSize / 8));
    }
    
    public BlockTransform createDecryptor(byte[] keyData, byte[] iv)
        throws CloneNotSupportedException {

        // The decryptor and encryptor are built from different classes; both get the same
        // cipherMode and padding.
        return new BlowfishCbcCipher(keyData, iv, cipherMode, padding);
    }

    public BlockTransform createEncryptor(byte[] keyData, byte[] iv)
        throws CloneNotSupportedException {

        return new Rc5Cipher(keyData, iv, cipherMode, padding);
    }
}
