package ObriLix;

/**
 * Defines an abstract class which implements block chaining modes in the
 * decrypt direction; the mirror of CipherBlockMode. The hooks follow
 * BlockCipherBase: processEcb is ECB, processCbc CBC,
 * processOfb OFB and processCfb CFB.
 */
abstract class BaseCipherOrMode extends BlockCipherBase {

    /** Base constructor. */
    protected BaseCipherOrMode(byte[] iv, int blockSize,
        int keySize, int cipherMode, int padding) throws CloneNotSupportedException {
        super(iv, blockSize, keySize, cipherMode, padding);
    }

    /**
     * Processes whole blocks independently (ECB).
     */
    protected void processEcb(byte[] src, int start, int count,
        byte[] dst, int dstOffset) {

        while (count > 0) {
            System.arraycopy(src, start, buffer, 0, blockSize);
            start += blockSize;
            transform();
            System.arraycopy(buffer, 0, dst, dstOffset, blockSize);
            dstOffset += blockSize;
            count -= blockSize;
        }
    }

    /**
     * Processes whole blocks, XORing each transformed block with the
     * previous input block (starting from feedback) (CBC).
     */
    protected void processCbc(byte[] src, int start, int count,
        byte[] dst, int dstOffset) {

        byte[] previous = new byte[blockSize];
        while (count > 0) {
            System.arraycopy(src, start, buffer, 0, blockSize);
            transform();
            for (int j = 0; j < blockSize; j++) {
                buffer[j] ^= feedback[j];
            }
            // The input block is kept before dst is written, since src and dst may be the same.
            System.arraycopy(src, start, previous, 0, blockSize);
            System.arraycopy(buffer, 0, dst, dstOffset, blockSize);
            System.arraycopy(previous, 0, feedback, 0, blockSize);
            start += blockSize;
            dstOffset += blockSize;
            count -= blockSize;
        }
    }

    /**
     * Feedback mode: the register is transformed repeatedly and XORed with
     * the input; the same in both directions (OFB).
     */
    protected void processOfb(byte[] src, int start, int count,
        byte[] dst, int dstOffset) {

        System.arraycopy(feedback, 0, buffer, 0, blockSize);
        while (count > 0) {
            transform();
            int chunk = Math.min(count, blockSize);
            for (int j = 0; j < chunk; j++) {
                dst[dstOffset++] = (byte) (buffer[j] ^ src[start++]);
                count--;
            }
        }
        System.arraycopy(buffer, 0, feedback, 0, blockSize);
    }

    /**
     * Feedback mode: the register is transformed and XORed with the input,
     * and the input is fed back into the register (CFB).
     */
    protected void processCfb(byte[] src, int start, int count,
        byte[] dst, int dstOffset) {

        System.arraycopy(feedback, 0, buffer, 0, blockSize);
        while (count > 0) {
            transform();
            int chunk = Math.min(count, blockSize);
            for (int j = 0; j < chunk; j++) {
                byte b = src[start++];
                dst[dstOffset++] = (byte) (buffer[j] ^ b);
                buffer[j] = b;
                count--;
            }
        }
        System.arraycopy(buffer, 0, feedback, 0, blockSize);
    }

    /** Transforms the block held in the buffer. */
    abstract protected void transform();

    /**
     * Process the source array and remove the padding. Unless a stream mode
     * is used, the data must be a multiple of the block size; PKCS7 padding
     * is checked and removed, zero padding is left in place.
     *
     * @param src byte array containing the data to process.
     * @param start the starting offset in the source array.
     * @param count the number of bytes to process.
     * @return the byte array containing the processed data.
     */
    public byte[] processFinal(byte[] src, int start, int count) throws CryptoException {
        if (start + count > src.length) {
            throw new CryptoException("Offset and length combination goes beyond bounds of array.");
        }
        boolean stream = (cipherMode == 4 || cipherMode == 3);
        if (!stream && count % blockSize != 0) {
            throw new CryptoException("Length of the data to decrypt is invalid.");
        }
        byte[] result = new byte[count];
        processBlocks(src, start, count, result, 0);
        if (stream || padding != 2 || count == 0) {
            return result;
        }
        int pad = result[count - 1] & 0xff;
        boolean valid = pad > 0 && pad <= blockSize;
        for (int x = count - pad; valid && x < count; x++) {
            valid = (result[x] & 0xff) == pad;
        }
        if (!valid) {
            throw new CryptoException("Padding is invalid and cannot be removed.");
        }
        byte[] unpadded = new byte[count - pad];
        System.arraycopy(result, 0, unpadded, 0, unpadded.length);
        return unpadded;
    }
}
