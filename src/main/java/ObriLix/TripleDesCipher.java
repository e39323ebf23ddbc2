/*
 * Triple DES block cipher with a 64-bit block and key sizes registered as CipherParams(128, 192,
 * 64). It builds encrypting or decrypting transforms with the current mode and padding, and
 * adjusts key parity after the base class stores the key.
 */
package ObriLix;

/**
 * Triple DES block cipher implementation.
 */
public class TripleDesCipher extends BlockCipher
{
    public TripleDesCipher()
    {
        keySizeRanges = (new CipherParams[] {
            new CipherParams(128, 192, 64)
        });
        blockSize = 64;
    }

    public BlockTransform createDecryptor(byte[] keyData, byte[] iv) throws CloneNotSupportedException
    {
        return new TripleDesDecrypter(keyData, iv, cipherMode, padding);
    }

    public BlockTransform createEncryptor(byte[] keyData, byte[] iv) throws CloneNotSupportedException
    {
        return new TripleDesEncrypter(keyData, iv, cipherMode, padding);
    }

    public void setKey(byte[] keyMaterial) throws CryptoException, CloneNotSupportedException
    {
        super.setKey(keyMaterial);
        // Parity is fixed for each 8-byte DES key: two for a 16-byte key, plus a third at offset
        // 16 only when the key is 24 bytes.
        adjustParity(keyData, 0);
        adjustParity(keyData, 8);
        if(keyData.length == 24)
        {
            adjustParity(keyData, 16);
        }
    }
}
