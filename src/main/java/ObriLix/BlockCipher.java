package ObriLix;

/**
 * Base class of the DES-family algorithms, whose key bytes carry odd parity in their low bit.
 */
public abstract class BlockCipher extends BlockCipherBase2 {

    /**
     * Sets odd parity on the 8 key bytes at offset.
     */
    protected static void adjustParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int b = key[i] & 0xfe;
            // The low bit is set when the upper seven bits hold an even number of ones.
            key[i] = (byte) (b | ((Integer.bitCount(b) & 1) ^ 1));
        }
    }
}
