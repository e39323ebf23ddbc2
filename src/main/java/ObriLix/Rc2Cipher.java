package ObriLix;

/**
 * RC2 block cipher implementation: 40 to 128-bit keys and a 64-bit block, run by the
 * platform's RC2 (effective key bits equal to the key length).
 */
public class Rc2Cipher extends BlockCipherBase2
{
    public Rc2Cipher()
    {
        keySizeRanges = (new CipherParams[] {
            new CipherParams(40, 128, 8)
        });
        blockSizeRanges = (new CipherParams[] {
            new CipherParams(64, 64, 0)
        });
        blockSize = 64;
        feedbackSize = 64;
        keySize = 128;
    }

    public BlockTransform createDecryptor(byte[] keyData, byte[] iv) throws CloneNotSupportedException
    {
        return new PlatformDecryptor("RC2", keyData, iv, 8, cipherMode, padding);
    }

    public BlockTransform createEncryptor(byte[] keyData, byte[] iv) throws CloneNotSupportedException
    {
        return new PlatformEncryptor("RC2", keyData, iv, 8, cipherMode, padding);
    }
}
