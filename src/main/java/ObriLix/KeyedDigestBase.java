package ObriLix;

/**
 * Keyed hash (HMAC, RFC 2104) over the hash algorithm named by the subclass, "SHA1" or "MD5":
 * hash((key ^ opad) || hash((key ^ ipad) || data)), with a 64-byte block. A key longer than the
 * block is hashed first.
 */
public abstract class KeyedDigestBase extends KeyedObject {

    private static final int BLOCK_SIZE = 64;

    /**
     * The hash algorithm run for the inner and the outer pass.
     */
    private HashAlgorithm hash;

    /**
     * Key padded to the block size.
     */
    private byte[] blockKey = new byte[BLOCK_SIZE];

    /**
     * @param hashName the name of the hash, as HashAlgorithm.create takes it.
     * @param key the key; null gives a random 64-byte key.
     */
    protected KeyedDigestBase(String hashName, byte[] key)
        throws CryptoException, CloneNotSupportedException {

        hash = HashAlgorithm.create(hashName);
        digestBits = hash.getDigestBits();
        setKeyBytes(key == null ? Base64Utils.randomBytes(BLOCK_SIZE) : key);
    }

    /**
     * Sets the key and starts a new keyed hash with it.
     */
    public void setKeyBytes(byte[] newVal)
        throws CryptoException, CloneNotSupportedException {

        super.setKeyBytes(newVal);
        blockKey = new byte[BLOCK_SIZE];
        byte[] k = keyBytes;
        if (k.length > BLOCK_SIZE) {
            k = hash.digest(k);
        }
        System.arraycopy(k, 0, blockKey, 0, k.length);
        reset();
    }

    /**
     * Starts the inner pass with the key XORed with the inner pad.
     */
    public void reset() throws CryptoException {
        hash.reset();
        hash.update(pad((byte) 0x36), 0, BLOCK_SIZE);
    }

    protected void update(byte[] data, int start, int len) throws CryptoException {
        hash.update(data, start, len);
    }

    /**
     * Finishes the inner pass, runs the outer pass and starts over.
     */
    protected byte[] finish() throws CryptoException {
        byte[] inner = hash.finish();
        hash.reset();
        hash.update(pad((byte) 0x5c), 0, BLOCK_SIZE);
        hash.update(inner, 0, inner.length);
        digestValue = (byte[]) hash.finish().clone();
        reset();
        return digestValue;
    }

    private byte[] pad(byte value) {
        byte[] padded = new byte[BLOCK_SIZE];
        for (int i = 0; i < BLOCK_SIZE; i++) {
            padded[i] = (byte) (blockKey[i] ^ value);
        }
        return padded;
    }
}
