package ObriLix;

/** Defines an abstract class which implements block chaining modes. */
abstract class CipherBlockMode extends BlockCipherBase {

    /** Base constructor. */
    protected CipherBlockMode(byte[] iv, int blockSize,
        int keySize, int cipherMode, int padding) throws CloneNotSupportedException {
        super(iv, blockSize, keySize, cipherMode, padding);
    }

    /**
     * Processes whole blocks independently (ECB).
     *
     * @param src byte array containing the data to process.
     * @param start the starting offset in the array.
     * @param count the number of bytes to process.
     * @param dst the destination byte array.
     * @param dstOffset the destination offset.
     */
    protected void processEcb(byte[] src, int start, int count,
        byte[] dst, int dstOffset) {

        while (count > 0) {
            // Always copies a whole block, so count must be a multiple of blockSize or the last
            // copy reads past the data.
            System.arraycopy(src, start, buffer, 0, blockSize);
            start += blockSize;
            encryptBlock();
            System.arraycopy(buffer, 0, dst, dstOffset, blockSize);
            dstOffset += blockSize;
            count -= blockSize;
        }
    }

    /**
     * Processes whole blocks, XORing each input block with the previous
     * output (starting from feedback) before the block transform.
     *
     * @param src byte array containing the data to process.
     * @param start the starting offset in the array.
     * @param count the number of bytes to process.
     * @param dst the destination byte array.
     * @param dstOffset the destination offset.
     */
    protected void processCbc(byte[] src, int start, int count,
        byte[] dst, int dstOffset) {

        // The chaining register starts from feedback, and the final register is stored back at the
        // end so the next call continues the chain.
        System.arraycopy(feedback, 0, buffer, 0, blockSize);
        while (count > 0) {
            for (int j = 0; j < blockSize; j++) {
                // Each input block is XORed into the previous output before the transform:
                // chaining, not independent blocks.
                buffer[j] ^= src[start++];
            }
            encryptBlock();
            System.arraycopy(buffer, 0, dst, dstOffset, blockSize);
            dstOffset += blockSize;
            count -= blockSize;
        }
        System.arraycopy(buffer, 0, feedback, 0, blockSize);
    }

    /**
     * Feedback mode: the register is transformed repeatedly and XORed with
     * the input; the output is not fed back.
     *
     * @param src byte array containing the data to process.
     * @param start the starting offset in the array.
     * @param count the number of bytes to process.
     * @param dst the destination byte array.
     * @param dstOffset the destination offset.
     */
    protected void processOfb(byte[] src, int start, int count,
        byte[] dst, int dstOffset) {

        System.arraycopy(feedback, 0, buffer, 0, blockSize);
        while (count > 0) {
            encryptBlock();
            // The last pass may be partial; for example, count 13 with an 8-byte block gives
            // passes of 8 and 5 bytes.
            int chunk = Math.min(count, blockSize);
            for (int j = 0; j < chunk; j++) {
                // Only the transformed register is XORed with input; the output is not fed back,
                // so the register evolves independently of the data.
                dst[dstOffset++] = (byte) (buffer[j] ^ src[start++]);
                count--;
            }
        }
        System.arraycopy(buffer, 0, feedback, 0, blockSize);
    }

    /**
     * Feedback mode: the register is transformed and XORed with the input,
     * and the output is fed back into the register.
     *
     * @param src byte array containing the data to process.
     * @param start the starting offset in the array.
     * @param count the number of bytes to process.
     * @param dst the destination byte array.
     * @param dstOffset the destination offset.
     */
    protected void processCfb(byte[] src, int start, int count,
        byte[] dst, int dstOffset) {

        System.arraycopy(feedback, 0, buffer, 0, blockSize);
        while (count > 0) {
            encryptBlock();
            int chunk = Math.min(count, blockSize);
            for (int j = 0; j < chunk; j++) {

                byte b = (byte) (buffer[j] ^ src[start++]);
                // The output byte is also written into the register, so the next transform depends
                // on this output.
                dst[dstOffset++] = buffer[j] = b;
                count--;
            }
        }
        // After a partial last block the saved register mixes output bytes with bytes of the
        // transformed register.
        System.arraycopy(buffer, 0, feedback, 0, blockSize);
    }

    /** Transforms the block held in the buffer. */
    abstract protected void encryptBlock();

    /**
     * Process the source array with block chaining. Unless a stream mode is
     * used, data that is not a multiple of the block size is padded according
     * to the padding mode; if padding is None and the data is not a multiple
     * of the block size an exception is thrown.
     *
     * @param src byte array containing the data to process.
     * @param start the starting offset in the source array.
     * @param count the number of bytes to process.
     * @return the byte array containing the processed data.
     */
    public byte[] processFinal(byte[] src, int start, int count) {
        // Only the upper bound is checked; a negative start or count is left to the array copies.
        if (start + count > src.length) {
            throw sneakyThrow(new Exception("Offset and length combination goes beyond bounds of array."));
        }
        // Stream modes do not need padding.
        int over = count % blockSize;
        // Modes 3 and 4 are stream-like and take any length without padding.
        if (cipherMode == 4 || cipherMode == 3) {
        } // do nothing here
        else if (over > 0 && padding == 1) {
            throw sneakyThrow(new Exception("Length is not a multiple of InputBlockSize and Padding is set to None."));
        } else if (padding != 1) { // pad to a whole number of blocks
            // When over is 0 a full block of padding is added; for example, 16 bytes with an
            // 8-byte block become 24.
            int pad = blockSize - over; // determine amount of pad needed
            if (pad > 0) { // do we need to increase the buffer?
                // Allocate a new block and copy data.
                byte[] padded = new byte[count + pad];
                System.arraycopy(src, start, padded, 0, count);

                // The pad byte is the pad length for PKCS7 padding and
                // zero for zero padding.
                byte padByte = 0;
                switch (padding) {
                    case 2:
                        // PKCS7-style: each pad byte holds the pad length, for example five bytes
                        // of 5.
                        padByte = (byte) pad;
                        break;
                    case 3:
                        padByte = 0x0;
                        break;
                }
                for (int x = count; x < count + pad; x++) {
                    padded[x] = padByte;
                }
                // Reset Start and Count, remember count gets adjusted.
                src = padded;
                start = 0;
                count += pad;
            }
        }
        byte[] result = new byte[count];
        processBlocks(src, start, count, result, 0);
        return result;
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked Exception escape a method that declares none; the
        // return type only lets callers write "throw".
        throw (T) thrown;
    }
}
