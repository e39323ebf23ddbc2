package ObriLix;

/**
 * Class to implement the MD4 hash algorithm (RFC 1320), which the provider
 * creates for "md4". The platform has no MD4, so the rounds are done here.
 */
public class Md5Digest extends HashAlgorithm {

    /**
     * Shift amounts of the three rounds, four per round.
     */
    private static final int[] shifts = {
        3, 7, 11, 19, 3, 5, 9, 13, 3, 9, 11, 15
    };

    /**
     * Word order of the third round.
     */
    private static final int[] round3Order = {
        0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15
    };

    /**
     * Hash values.
     */
    private int[] words = new int[4];

    /**
     * Storage for the current 64-byte block and the position in it.
     */
    private byte[] buffer = new byte[64];
    private int bufferIndex = 0;

    /**
     * Number of bytes that have been processed.
     */
    private long byteTotal = 0;

    /**
     * The current block as 16 little-endian words.
     */
    private int[] block = new int[16];

    /**
     * Constructs this object.
     */
    public Md5Digest() {
        // MD4 output length in bits.
        digestBits = 128;
        reset();
    }

    /**
     * Resets the object back to an initial state.
     */
    public void reset() {
        words[0] = 0x67452301;
        words[1] = 0xefcdab89;
        words[2] = 0x98badcfe;
        words[3] = 0x10325476;
        bufferIndex = 0;
        byteTotal = 0;
    }

    /**
     * Update the hash with the given message byte array.
     *
     * @param src byte array containing the message data.
     * @param start starting offset into the array.
     * @param count number of bytes to process.
     */
    protected void update(byte[] src, int start, int count) {
        if (src == null) {
            throw new NullParameterException("data");
        }
        while (count > 0) {
            count--;
            buffer[bufferIndex++] = src[start++];
            byteTotal++;
            if (bufferIndex == 64) {
                processBlock();
            }
        }
    }

    /**
     * Pads the message with 0x80, zeros and the 64-bit little-endian bit
     * count, and returns the digest; the object starts over afterwards.
     *
     * @return byte array containing the message digest.
     */
    protected byte[] finish() {
        long bits = byteTotal << 3;
        buffer[bufferIndex++] = (byte) 0x80;
        if (bufferIndex > 56) {
            while (bufferIndex < 64) {
                buffer[bufferIndex++] = 0;
            }
            processBlock();
        }
        while (bufferIndex < 56) {
            buffer[bufferIndex++] = 0;
        }
        for (int i = 0; i < 8; i++) {
            buffer[56 + i] = (byte) (bits >>> (8 * i));
        }
        processBlock();

        digestValue = new byte[16];
        for (int i = 0; i < 16; i++) {
            digestValue[i] = (byte) (words[i >>> 2] >>> (8 * (i & 3)));
        }
        reset();
        return digestValue;
    }

    /**
     * Processes the current buffer: three rounds of 16 steps.
     */
    private void processBlock() {
        for (int i = 0; i < 16; i++) {
            block[i] = (buffer[i * 4] & 0xff) | (buffer[i * 4 + 1] & 0xff) << 8
                | (buffer[i * 4 + 2] & 0xff) << 16 | (buffer[i * 4 + 3] & 0xff) << 24;
        }
        int a = words[0], b = words[1], c = words[2], d = words[3];
        for (int i = 0; i < 48; i++) {
            int work;
            if (i < 16) {
                work = a + ((b & c) | (~b & d)) + block[i];
            } else if (i < 32) {
                work = a + ((b & c) | (b & d) | (c & d)) + block[((i & 3) << 2) | ((i - 16) >>> 2)] + 0x5a827999;
            } else {
                work = a + (b ^ c ^ d) + block[round3Order[i - 32]] + 0x6ed9eba1;
            }
            int s = shifts[((i >>> 4) << 2) | (i & 3)];
            // Each step updates one register; rotating the names brings the next one to "a".
            a = d;
            d = c;
            c = b;
            b = work << s | work >>> (32 - s);
        }
        words[0] += a;
        words[1] += b;
        words[2] += c;
        words[3] += d;
        bufferIndex = 0;
    }
}
