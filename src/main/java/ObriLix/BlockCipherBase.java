/*
 * Abstract base for block cipher transforms: processBlock checks the array bounds, trims the
 * length for the block modes and passes the work to processBlocks, which dispatches on cipherMode
 * to one of four abstract methods a subclass supplies. The constructor fixes the block and key
 * sizes and allocates a one-block buffer, and feedback starts as a copy of the IV. Exceptions
 * raised inside processBlock, checked ones included, leave it unchecked through rethrowUnchecked.
 */
package ObriLix;

/**
 * Base of the cipher transforms. processBlocks runs one of four chaining modes (cipherMode): 1 CBC,
 * 2 ECB, 3 OFB, 4 CFB. Padding: 1 none, 2 PKCS7, 3 zeros. feedback holds the IV, then the chain.
 */
abstract class BlockCipherBase implements BlockTransform {

  protected boolean decryptMode = false;
  protected boolean finalized = false;
  protected int blockSize = 0;
  protected int keySize = 0;
  protected byte[] buffer = null;
  protected byte[] feedback = null;
  protected int cipherMode = 2;
  protected int padding = 1;

  protected BlockCipherBase(byte[] iv, int blockSize, int keySize,
                            int cipherMode, int padding) 
    throws CloneNotSupportedException {

    super();
    this.blockSize = blockSize;
    this.keySize = keySize;
    this.cipherMode = cipherMode;
    this.padding = padding;
    // The IV is cloned, so later changes to the caller's array do not reach this cipher.
    feedback = (iv != null) ? (byte[]) iv.clone() : null;
    buffer = new byte[this.blockSize];
  }

  public int processBlock(byte[] input, int inOffset, int inLength,
                          byte[] output, int outOffset) {

    try {
      // Both bounds checks use inLength before it is trimmed, so output must have room for the
      // full input length even when fewer bytes end up processed.
      if ((inOffset + inLength) > input.length) {
        throw new Exception("Input offset and length combination " +
            "goes beyond bounds of array.");
      }

      if ((outOffset + inLength) > output.length) {
        throw new Exception("Output offset and length combination " +
            "goes beyond bounds of array.");
      }

      if ((cipherMode != 4) && 
          (cipherMode != 3)) {
        // Every mode except OFB and CFB rounds the length down to whole blocks: 20 bytes with
        // blockSize 8 becomes 16, the trailing 4 bytes are left untouched, and the returned count
        // tells the caller how many were used.
        inLength = (inLength / blockSize) * blockSize;
      }

      return processBlocks(input, inOffset, inLength, output, outOffset);
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }

  public int processBlocks(byte[] input, int inOffset, int inLength,
                           byte[] output, int outOffset) {

    if (cipherMode == 2) {
      processEcb(input, inOffset, inLength, output, outOffset);
    } else if (cipherMode == 1) {
      processCbc(input, inOffset, inLength, output, outOffset);
    } else if (cipherMode == 3) {
      processOfb(input, inOffset, inLength, output, outOffset);
    } else if (cipherMode == 4) {
      processCfb(input, inOffset, inLength, output, outOffset);
    }
    
    // The count returned is the length passed in, because processBlocks does no trimming of its
    // own.
    return inLength;
  }

  protected abstract void processEcb(byte[] input, 
    int inOffset, int inLength, byte[] output, int outOffset);
  
  protected abstract void processCbc(byte[] input, 
    int inOffset, int inLength, byte[] output, int outOffset);
  
  protected abstract void processOfb(byte[] input, 
    int inOffset, int inLength, byte[] output, int outOffset);
  
  protected abstract void processCfb(byte[] input, 
    int inOffset, int inLength, byte[] output, int outOffset);

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(
      Throwable thrown) throws T {
    // The cast is erased at run time, so the throwable passes through unchanged; the
    // RuntimeException return type only lets callers write throw rethrowUnchecked(...).
    throw (T) thrown;
  }
}
