package ObriLix;

/**
 * Selects one of four modes: 2 and 1 are the ECB encrypt and decrypt paths, 3 and 4 the CBC paths,
 * as processBlocks dispatches them.
 */
abstract class BlockCipherBase implements BlockTransform {

  protected boolean decryptMode = false;
  protected boolean finalized = false;
  protected int blockSize = 0;
  protected int keySize = 0;
  protected byte[] buffer = null;
  protected byte[] keyData = null;
  protected int cipherMode = 2;
  protected int operation = 1;

  protected BlockCipherBase(byte[] key, int blockSize, int keySize,
                            int operation, int direction) 
    throws CloneNotSupportedException {

    super();
    this.blockSize = blockSize;
    this.keySize = keySize;
    this.cipherMode = operation;
    this.operation = direction;
    // The key is cloned, so later changes to the caller's array do not reach this cipher.
    keyData = (key != null) ? (byte[]) key.clone() : null;
    buffer = new byte[this.blockSize];
  }

  public int processBlock(byte[] input, int inOffset, int inLength,
                          byte[] output, int outOffset) {

    try {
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
        // Outside modes 3 and 4 the length is cut to whole blocks, e.g. 20 bytes with blockSize 8
        // becomes 16; the trailing bytes are not processed.
        inLength = (inLength / blockSize) * blockSize;
      }

      return processBlocks(input, inOffset, inLength, output, outOffset);
    } catch (Throwable thrown) {
      // Both bound failures and subclass errors are rethrown as they are, with no wrapping and no
      // throws clause.
      throw rethrowUnchecked(thrown);
    }
  }

  public int processBlocks(byte[] input, int inOffset, int inLength,
                           byte[] output, int outOffset) {

    if (cipherMode == 2) {
      encryptEcbBlock(input, inOffset, inLength, output, outOffset);
    } else if (cipherMode == 1) {
      decryptEcbBlock(input, inOffset, inLength, output, outOffset);
    } else if (cipherMode == 3) {
      encryptCbcBlock(input, inOffset, inLength, output, outOffset);
    } else if (cipherMode == 4) {
      decryptCbcBlock(input, inOffset, inLength, output, outOffset);
    }
    
    // Returns the length it was given, even when the mode matches none of the four cases and
    // nothing is written.
    return inLength;
  }

  protected abstract void encryptEcbBlock(byte[] input, 
    int inOffset, int inLength, byte[] output, int outOffset);
  
  protected abstract void decryptEcbBlock(byte[] input, 
    int inOffset, int inLength, byte[] output, int outOffset);
  
  protected abstract void encryptCbcBlock(byte[] input, 
    int inOffset, int inLength, byte[] output, int outOffset);
  
  protected abstract void decryptCbcBlock(byte[] input, 
    int inOffset, int inLength, byte[] output, int outOffset);

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(
      Throwable thrown) throws T {
    throw (T) thrown;
  }
}
