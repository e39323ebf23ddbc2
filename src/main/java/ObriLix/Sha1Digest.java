package ObriLix;

/**
 * Class to implement the SHA-1 hash algorithm.
 */
public class Sha1Digest extends HashAlgorithm {

    /**
     * Constant values used in the round calculations.
     */
    private static final int[] roundConstants = {
        0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xca62c1d6
    };

    /**
     * Hash values.
     */
    private int[] words = new int[20];

    /**
     * Position in the current buffer.
     */
    private int bufferIndex = 0;

    /**
     * Storage for the current buffer.
     */
    private byte[] buffer = new byte[64];

    /**
     * Number of bits that have been processed (high and low word).
     */
    private int highCount = 0, lowCount = 0;

    /**
     * Flag to indicate whether the hash was finished.
     */
    private boolean finalized = false;

    /**
     * Flag to indicate whether the bit count overflowed.
     */
    private boolean overflowed = false;

    /**
     * Message schedule buffer used in calculation.
     */
    private int[] schedule = new int[80];

    /**
     * Constructs this object.
     */
    public Sha1Digest() {
        // SHA-1 output length in bits.
        digestBits = 160;
        try {
            // reset() throws nothing checked here; the catch only meets the constructor's needs.
            reset();
        } catch (Exception e) {
        }
    }

    /**
     * Resets the object back to an initial state.
     */
    public void reset() {
        // Clear the hash.
        lowCount = 0;
        highCount = 0;
        bufferIndex = 0;

        // Set the initial hash constants
        words[0] = 0x67452301;
        words[1] = 0xefcdab89;
        words[2] = 0x98badcfe;
        words[3] = 0x10325476;
        words[4] = 0xc3d2e1f0;

        finalized = false;
        overflowed = false;
    }

    /**
     * Finishes the computation of the hash and returns the message digest.
     *
     * @return byte array containing the message digest.
     */
    protected byte[] finish() {
        if (!finalized) {
            // The finalized flag stops the padding from being added twice, so calling finish again
            // returns the same digest.
            padBuffer();
            // Set clear the hash sub-block.
            for (int i = 0; i < 64; i++) {
                // The buffer is wiped after padding so message bytes do not stay in memory.
                buffer[i] = 0;
            }
            lowCount = 0;
            highCount = 0;
            finalized = true;
        }
        // Output the digest constructed from the hash words.
        digestValue = new byte[20];
        for (int i = 0; i < 20; i++) {
            // Big-endian output: byte i comes from word i/4, for example byte 5 is bits 16-23 of
            // words[1].
            digestValue[i] = (byte) (words[i >>> 2] >>> (8 * (3 - (i & 3))));
        }
        return digestValue;
    }

    /**
     * Update the hash with the given message byte array.
     *
     * @param src byte array containing the message data.
     * @param start starting offset into the array.
     * @param count number of bytes to process.
     */
    protected void update(byte[] src, int start, int count) {

        // Validate input.
        if (src == null) {
            // A null array is rejected before any state changes.
            throw new NullParameterException("data");
        }

        // Loop through all of the data, but only if the bit count
        // has not overflowed.
        while (count > 0 && !overflowed) {
            count--;
            buffer[bufferIndex++] = src[start++];
            // Counts bits, 8 per byte; highCount takes the carry when lowCount wraps to 0.
            lowCount += 8;
            if (lowCount == 0) {
                highCount++;
                if (highCount == 0) {
                    overflowed = true;
                }
            }
            // If we hit 512 bits, then process the block.
            if (bufferIndex == 64) {
                processBlock();
            }
        }
    }

    /**
     * Processes the current buffer.
     */
    private void processBlock() {
        // Packs the 64 byte buffer into the first 16 schedule spots.
        for (int i = 0; i < 16; i++) {
            // Each mask strips the sign extension from the shifted byte; without it, bytes of 0x80
            // or more would set high bits.
            schedule[i] = (buffer[i * 4] << 24) & 0xff000000;
            schedule[i] |= (buffer[i * 4 + 1] << 16) & 0xff0000;
            schedule[i] |= (buffer[i * 4 + 2] << 8) & 0xff00;
            schedule[i] |= buffer[i * 4 + 3] & 0xff;
        }

        // Process the message into the other 64 elements.
        for (int i = 16; i < 80; i++) {
            int work = schedule[i - 3] ^ schedule[i - 8]
                ^ schedule[i - 14] ^ schedule[i - 16];
            // One-bit left rotate as in the SHA-1 message schedule.
            schedule[i] = (work << 1) | (work >>> 31);
        }

        // Set the initial temporary values.
        int a = words[0], b = words[1], c = words[2],
            d = words[3], e = words[4];

        // Round 1
        for (int i = 0; i < 20; i++) {
            int work = a << 5 | a >>> 27;
            work += ((b & c) | (~b & d));
            work += e + schedule[i] + roundConstants[0];
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = work;
        }

        // Round 2 based on xor
        for (int i = 20; i < 40; i++) {
            int work = a << 5 | a >>> 27;
            work += b ^ c ^ d;
            work += e + schedule[i] + roundConstants[1];
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = work;
        }

        // Round 3 based on or
        for (int i = 40; i < 60; i++) {
            int work = a << 5 | a >>> 27;
            work += ((b & c) | (b & d) | (c & d));
            work += e + schedule[i] + roundConstants[2];
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = work;
        }

        // Round 4 like round 2.
        for (int i = 60; i < 80; i++) {
            int work = a << 5 | a >>> 27;
            work += b ^ c ^ d;
            work += e + schedule[i] + roundConstants[3];
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = work;
        }

        // Add to the hash variables.
        words[0] += a;
        words[1] += b;
        words[2] += c;
        words[3] += d;
        words[4] += e;
        // Resets the fill position, so update restarts at the front of the buffer.
        bufferIndex = 0;
    }

    /**
     * Appends the 0x80 marker and zero bytes up to 448 bits of the last
     * block (using an extra block if needed), then the 64-bit bit count,
     * and processes the final block.
     */
    private void padBuffer() {

        // Does the marker and length not fit into the current block?
        if (bufferIndex > 55) {
            // Set the high order bit.
            buffer[bufferIndex++] = (byte) 0x80;

            // Zero out the rest of the bytes
            // in the current block.
            while (bufferIndex < 64) {
                buffer[bufferIndex++] = 0;
            }
            processBlock();
            // processBlock set bufferIndex to 0, so this zeroes the first 56 bytes of the extra
            // block.
            while (bufferIndex < 56) {
                buffer[bufferIndex++] = 0;
            }
        } else {
            // Set the high order bit.
            buffer[bufferIndex++] = (byte) 0x80;

            // Zero out the rest of the bytes
            // in the current block.
            while (bufferIndex < 56) {
                buffer[bufferIndex++] = 0;
            }
        }

        // Set the next 8 bytes in the buffer to
        // be a 64-bit representation of the number of
        // bits hashed.
        buffer[56] = (byte) (highCount >>> 24);
        buffer[57] = (byte) (highCount >>> 16);
        buffer[58] = (byte) (highCount >>> 8);
        buffer[59] = (byte) highCount;
        buffer[60] = (byte) (lowCount >>> 24);
        buffer[61] = (byte) (lowCount >>> 16);
        buffer[62] = (byte) (lowCount >>> 8);
        buffer[63] = (byte) lowCount;

        // Process the block, which is 512 bits.
        processBlock();
    }
}
