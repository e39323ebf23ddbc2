package ObriLix;

import java.security.MessageDigest;

/**
 * Class to implement the SHA-256 hash algorithm, computed by the platform's
 * MessageDigest "SHA-256".
 */
public class Sha256Digest extends HashAlgorithm {

    /**
     * The platform digest doing the work.
     */
    private MessageDigest engine;

    /**
     * Constructs this object.
     */
    public Sha256Digest() throws CryptoException {
        // SHA-256 output length in bits.
        digestBits = 256;
        try {
            engine = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new CryptoException("Hash algorithm SHA-256 is not supported: " + ObriLixException.messageOf(e));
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

    /**
     * The same SHA-256 hash for the Digest family of hash classes (CryptoProvider3).
     */
    static class AsDigest extends Digest {

        private Sha256Digest hash;

        public AsDigest() throws CryptoProviderException {
            // 256 is the digest size in bits.
            byteCount = 256;
            try {
                hash = new Sha256Digest();
            } catch (CryptoException e) {
                throw new CryptoProviderException(e.getMessage());
            }
        }

        public void reset() {
            hash.reset();
        }

        protected byte[] finish() {
            digestValue = hash.finish();
            return digestValue;
        }

        protected void update(byte[] data, int offset, int length) {
            hash.update(data, offset, length);
        }
    }
}
