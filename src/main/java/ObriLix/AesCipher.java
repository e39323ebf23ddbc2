/*
 * Sets the size tables and defaults, then hands key, IV, mode and padding to the platform
 * transforms.
 */
package ObriLix;

/**
 * AES block cipher implementation: 128, 192 or 256-bit keys and a 128-bit block, run by the
 * platform's AES.
 */
public class AesCipher extends BlockCipherBase2
{
    public AesCipher()
    {
        // Steps of 64 bits: isLegal(192) gives (192-128)%64 == 0, so 192 passes; 160 fails.
        keySizeRanges = (new CipherParams[] {
            new CipherParams(128, 256, 64)
        });
        blockSizeRanges = (new CipherParams[] {
            new CipherParams(128, 128, 0)
        });
        blockSize = 128;
        feedbackSize = 128;
        keySize = 256;
    }

    public BlockTransform createDecryptor(byte[] keyData, byte[] iv) throws CloneNotSupportedException
    {
        // 16 is the block length in bytes (128 bits / 8).
        return new PlatformDecryptor("AES", keyData, iv, 16, cipherMode, padding);
    }

    public BlockTransform createEncryptor(byte[] keyData, byte[] iv) throws CloneNotSupportedException
    {
        return new PlatformEncryptor("AES", keyData, iv, 16, cipherMode, padding);
    }
}
