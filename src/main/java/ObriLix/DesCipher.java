package ObriLix;

import javax.crypto.Cipher;

/**
 * DES block cipher implementation: 64-bit key (with parity) and 64-bit block. The block
 * transform itself is the platform's DES; the 32-word key schedule the transforms keep holds
 * the 8 key bytes as two little-endian words in its first two entries.
 */
public class DesCipher extends BlockCipher
{
    public DesCipher()
    {
        keySizeRanges = (new CipherParams[] {
            new CipherParams(64, 64, 0)
        });
        blockSizeRanges = (new CipherParams[] {
            new CipherParams(64, 64, 0)
        });
        blockSize = 64;
        feedbackSize = 64;
        keySize = 64;
    }

    public BlockTransform createDecryptor(byte[] keyData, byte[] iv) throws CloneNotSupportedException
    {
        return new KeyScheduleCipher(keyData, iv, cipherMode, padding);
    }

    public BlockTransform createEncryptor(byte[] keyData, byte[] iv) throws CloneNotSupportedException
    {
        return new WordBlockCipher(keyData, iv, cipherMode, padding);
    }

    /**
     * Fills the key schedule from the 8 key bytes at offset.
     */
    static void expandKey(byte[] key, int offset, int[] schedule)
    {
        schedule[0] = toWord(key, offset);
        schedule[1] = toWord(key, offset + 4);
    }

    /** Encrypts the 8-byte block in place. */
    static void encryptBlock(byte[] block, int[] schedule)
    {
        run(block, schedule, Cipher.ENCRYPT_MODE);
    }

    /** Decrypts the 8-byte block in place. */
    static void decryptBlock(byte[] block, int[] schedule)
    {
        run(block, schedule, Cipher.DECRYPT_MODE);
    }

    /** Encrypts the block held as two little-endian words, in place. */
    static void encrypt(int[] block, int[] schedule)
    {
        runWords(block, schedule, Cipher.ENCRYPT_MODE);
    }

    /** Decrypts the block held as two little-endian words, in place. */
    static void decrypt(int[] block, int[] schedule)
    {
        runWords(block, schedule, Cipher.DECRYPT_MODE);
    }

    private static void runWords(int[] block, int[] schedule, int direction)
    {
        byte[] data = new byte[8];
        fromWord(block[0], data, 0);
        fromWord(block[1], data, 4);
        run(data, schedule, direction);
        block[0] = toWord(data, 0);
        block[1] = toWord(data, 4);
    }

    private static void run(byte[] block, int[] schedule, int direction)
    {
        byte[] key = new byte[8];
        fromWord(schedule[0], key, 0);
        fromWord(schedule[1], key, 4);
        byte[] data = new byte[8];
        System.arraycopy(block, 0, data, 0, 8);
        runBlock(platformCipher("DES", key, direction), data);
        System.arraycopy(data, 0, block, 0, 8);
    }

    private static int toWord(byte[] data, int offset)
    {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
            | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    private static void fromWord(int word, byte[] data, int offset)
    {
        data[offset] = (byte) word;
        data[offset + 1] = (byte) (word >>> 8);
        data[offset + 2] = (byte) (word >>> 16);
        data[offset + 3] = (byte) (word >>> 24);
    }
}
