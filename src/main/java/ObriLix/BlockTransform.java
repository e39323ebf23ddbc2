package ObriLix;

/**
 * Block-wise transform contract: process whole blocks first, then call processFinal once.
 */
public interface BlockTransform {

  // Transforms a block of input into the output buffer.
  public int processBlock(byte[] input, int inOffset, int inLength, byte[] output, int outOffset)
      throws CryptoException;

  // Transforms the final block and returns the result.
  public byte[] processFinal(byte[] input, int inOffset, int length) throws CryptoException;

}
