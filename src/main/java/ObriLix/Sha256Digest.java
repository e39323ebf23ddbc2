package ObriLix;

/**
 * Class to implement the SHA-256 hash algorithm, computed by the platform's
 * MessageDigest "SHA-256".
 */
public class Sha256Digest extends Md5Algorithm {

    /**
     * Constructs this object.
     */
    public Sha256Digest() throws CryptoException {
        // SHA-256 output length in bits.
        super("SHA-256", 256);
    }

    /**
     * The same SHA-256 hash for the Digest family of hash classes (CryptoProvider3).
     */
    static class AsDigest extends Md5Digest2 {

        public AsDigest() throws CryptoProviderException {
            // 256 is the digest size in bits.
            super("SHA-256", 256);
        }
    }
}
