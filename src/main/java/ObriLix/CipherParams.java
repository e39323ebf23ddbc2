package ObriLix;

/**
 * A range of legal sizes in bits: from minSize to maxSize in steps of skipSize (0 when only
 * minSize is legal).
 */
public class CipherParams {

    protected int minSize;
    protected int maxSize;
    protected int skipSize;

    public CipherParams(int minSize, int maxSize, int skipSize) {
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.skipSize = skipSize;
    }

    /**
     * Tells whether the size in bits is in this range.
     */
    public boolean isLegal(int size) {
        if (size < minSize || size > maxSize) {
            return false;
        }
        return (skipSize == 0) ? size == minSize : (size - minSize) % skipSize == 0;
    }
}
