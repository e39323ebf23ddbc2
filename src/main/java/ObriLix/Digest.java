package ObriLix;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for message digest implementations such as Sha1Engine and
 * Md5Digest2.
 */
public abstract class Digest {

    /**
     * The name must match exactly and is case-sensitive, so "sha1" or "SHA-1" is rejected; a null
     * name throws NullPointerException.
     */
    public static Digest create(String algorithm) throws CryptoProviderException {
        if (algorithm.equals("SHA1")) return new Sha1Engine();
        else if (algorithm.equals("MD5")) return new Md5Digest2();
        else
            throw new CryptoProviderException("Hash algorithm " + algorithm + " is not supported.");
    }

    protected int digestSize = 0;
    /**
     * Holds the last result of finish(); empty until a digest has been completed.
     */
    protected byte[] digestValue = new byte[0];
    protected int bufferLength = 0;

    public int getDigestSize() {
        return digestSize;
    }

    /**
     * Get the digest being computed.
     *
     * @return byte array containing the current digest.
     */
    public byte[] getDigest() {
        // Returns the internal array itself, so a caller that changes it changes this object's
        // stored digest.
        return digestValue;
    }

    /**
     * Update the digest and copy in a block at the same time.
     *
     * @param src byte array containing the source data.
     * @param start the start offset into the source data.
     * @param count the number of bytes to update the digest with.
     * @param dst byte array to copy the source data into.
     * @param dstOffset the offset into the destination byte array.
     * @return the number of bytes copied.
     */
    public int updateInto(byte[] src, int start, int count, byte[] dst, int dstOffset) throws CryptoProviderException {
        // The digest is updated before the copy, so if update throws, dst is left untouched.
        update(src, start, count);
        System.arraycopy(src, start, dst, dstOffset, count);
        return count;
    }

    /**
     * Update the digest, complete it and return a copy of the block.
     *
     * @param src byte array containing the source data.
     * @param start the start offset into the source data.
     * @param count the number of bytes to update the digest with.  Note that
     * the number of bytes returned will be equal to count.
     */
    public byte[] digestBlock(byte[] src, int start, int count) throws CryptoProviderException {
        update(src, start, count);
        // No reset is made here, so the digest covers everything fed in since the last reset, not
        // only this block.
        digestValue = finish();
        byte[] result = new byte[count];
        System.arraycopy(src, start, result, 0, count);
        return result;
    }

    /** Reset the digest back to its initial state. */
    abstract public void reset() throws CryptoProviderException;

    /**
     * Operates on whole array.
     *
     * @param src data to be digested.  Length of the array is taken to be
     * length of data.
     * @return digest value
     * @see #getDigest()
     */
    public byte[] digest(byte[] src) throws CryptoProviderException, CloneNotSupportedException {
        return digestRange(src, 0, src.length);
    }

    /**
     * Operates on a range of bytes.
     *
     * @param data data to be digested.
     * @param start start offset within the given array
     * @param count number of bytes to use from the given array
     * @return digest value
     */
    public byte[] digestRange(byte[] data, int start, int count) throws CryptoProviderException, CloneNotSupportedException {
        // Reset first so that earlier update calls do not leak into this result.
        reset();
        update(data, start, count);
        digestValue = finish();
        // A copy is returned so callers cannot alter the stored digestValue.
        return (byte[]) digestValue.clone();
    }

    /**
     * Compute the digest on an input stream. This method behaves as follows:
     * <ul><li>Resets the hash algorithm</li><li>Reads up to 32768 bytes at a
     * time until the end of the stream</li><li>Adds the bytes read to the
     * digest</li><li>Completes the computation</li></ul> and returns a copy
     * of the digest.
     *
     * @param stream the stream to compute the digest on.
     * @return the digest as a byte array.
     * @exception IOException error thrown during read operations.
     * @exception CryptoProviderException thrown during underlying crypto operations.
     * @exception CloneNotSupportedException declared for the copy of the digest value.
     */
    public byte[] digestStream(InputStream stream) throws CryptoProviderException, IOException, CloneNotSupportedException {
        // Read buffer of 32768 bytes; its size only affects how many update calls are made, not
        // the result.
        byte[] data = new byte[1024 * 32];
        int read = 0;
        int total = 0;

        // Reset the digest
        reset();

        // Loop through the stream
        while ((read = stream.read(data, 0, data.length)) > 0) {
            // The loop stops on a read of 0 as well as -1, so a stream that briefly returns 0 ends
            // the digest early.
            update(data, 0, read);
        }

        // Compute the digest.
        digestValue = finish();

        // Return a copy.
        return (byte[]) digestValue.clone();
    }

    /**
     * Update the digest.
     *
     * @param src byte array containing the data to be added to the digest.
     * @param start the starting offset in the array.
     * @param count the number of bytes to digest.
     */
    protected abstract void update(byte[] src, int start, int count) throws CryptoProviderException;

    /**
     * Complete the hash calculation and return the digest.
     *
     * @return byte array containing the digest.
     */
    protected abstract byte[] finish() throws CryptoProviderException;
}
