package ObriLix;

/**
 * Class to implement the MD2 hash algorithm, computed by the platform's
 * MessageDigest "MD2".
 */
public class Md2Hash extends Md5Algorithm {

    /**
     * Constructs this object.
     */
    public Md2Hash() throws CryptoException {
        // MD2 output length in bits.
        super("MD2", 128);
    }
}
