package ObriLix;

import java.security.MessageDigest;

/**
 * Class to implement the MD5 hash algorithm, computed by the platform's
 * MessageDigest "MD5".
 */
public class Md5Algorithm extends HashAlgorithm {

    /**
     * The platform digest doing the work.
     */
    private MessageDigest engine;

    /**
     * Constructs this object.
     */
    public Md5Algorithm() throws CryptoException {
        // MD5 output length in bits.
        this("MD5", 128);
    }

    /**
     * Constructs this object over the platform's MessageDigest of the given name.
     */
    protected Md5Algorithm(String name, int bits) throws CryptoException {
        digestBits = bits;
        try {
            engine = MessageDigest.getInstance(name);
        } catch (Exception e) {
            throw new CryptoException("Hash algorithm " + name + " is not supported: " + ObriLixException.messageOf(e));
        }
    }

    /**
     * Resets the object back to an initial state.
     */
    public void reset() {
        engine.reset();
    }

    /**
     * Finishes the computation of the hash and returns the message digest;
     * the object starts over afterwards.
     *
     * @return byte array containing the message digest.
     */
    protected byte[] finish() {
        digestValue = engine.digest();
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
        if (src == null) {
            throw new NullParameterException("data");
        }
        engine.update(src, start, count);
    }
}
