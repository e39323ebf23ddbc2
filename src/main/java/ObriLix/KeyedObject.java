package ObriLix;

/**
 * Defines an abstract class which is intended to be the base class for Digest
 * Engines that also handle key bytes.
 */
public abstract class KeyedObject extends HashAlgorithm {

    /**
     * Define a protected field to hold the bytes.
     */
    protected byte[] keyBytes = new byte[0];

    /**
     * Set the write-only key bytes data.
     *
     * @param newVal value to be assigned to the key bytes property.
     */
    public void setKeyBytes(byte[] newVal)
        throws CryptoException, CloneNotSupportedException {

        // Stores a copy, so later changes to the caller's array do not affect the key; null throws
        // NullPointerException.
        keyBytes = newVal.clone();
    }
}
