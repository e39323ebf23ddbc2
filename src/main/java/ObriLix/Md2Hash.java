package ObriLix;

import java.security.MessageDigest;

/**
 * Class to implement the MD2 hash algorithm, computed by the platform's
 * MessageDigest "MD2".
 */
public class Md2Hash extends HashAlgorithm {

    /**
     * The platform digest doing the work.
     */
    private MessageDigest engine;

    /**
     * Constructs this object.
     */
    public Md2Hash() throws CryptoException {
        // MD2 output length in bits.
        digestBits = 128;
        try {
            engine = MessageDigest.getInstance("MD2");
        } catch (Exception e) {
            throw new CryptoException("Hash algorithm MD2 is not supported: " + ObriLixException.messageOf(e));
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
