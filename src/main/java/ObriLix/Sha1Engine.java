package ObriLix;

/**
 * SHA-1 with a 64-byte block buffer, a 64-bit bit counter kept as two ints, and a 20-byte digest.
 */
public class Sha1Engine extends Digest {

  /** Private static final int[] ROUND_CONSTANTS */
  private static final int[] ROUND_CONSTANTS = { 0x5A827999, 0x6ED9EBA1,
      0x8F1BBCDC, 0xCA62C1D6 };

  /** Private int[] hashState */
  private int[] hashState = new int[20];

  /** Private int bufferPos */
  private int bufferPos = 0;

  /** Private byte[] blockBuffer */
  private byte[] blockBuffer = new byte[64];

  /** Private int lengthHigh, upper word of the bit count */
  private int lengthHigh = 0;

  /** Private int lengthLow, lower word of the bit count */
  private int lengthLow = 0;

  /** Private boolean finished */
  private boolean finished = false;

  /** Private boolean overflow */
  private boolean overflow = false;

  /** Private int[] schedule */
  private int[] schedule = new int[80];

  /**
   * Public Sha1Engine.Sha1Engine method.
   */
  public Sha1Engine() {
    super();
    // 160 is the digest size in bits.
    digestSize = 160;
    try {
      reset();
    } catch (Exception ex) {
    }
  }

  /**
   * Public void Sha1Engine.reset.
   */
  public void reset() {
    lengthLow = 0;
    lengthHigh = 0;
    bufferPos = 0;
    hashState[0] = 0x67452301;
    hashState[1] = 0xefcdab89;
    hashState[2] = 0x98badcfe;
    hashState[3] = 0x10325476;
    hashState[4] = 0xc3d2e1f0;
    finished = false;
    overflow = false;
  }

  /**
   * Protected byte[] Sha1Engine.finish method.
   * 
   * @return A byte[].
   */
  protected byte[] finish() {
    // Padding runs only once, so repeated calls return the same digest until reset is called.
    if (!finished) {
      padBuffer();
      for (int i = 0; i < 64; i++) {
        blockBuffer[i] = 0;
      }
      lengthLow = 0;
      lengthHigh = 0;
      finished = true;
    }

    digestValue = new byte[20];
    for (int i = 0; i < 20; i++) {
      // Writes the state words big-endian, e.g. i=5 takes word 1 shifted right by 24.
      digestValue[i] = (byte) (hashState[i >>> 2] >>> (8 * (3 - (i & 3))));
    }
    return digestValue;
  }

  /**
   * Protected void Sha1Engine.update method.
   * 
   * @param data
   *          A byte[].
   * @param offset
   *          An int.
   * @param length
   *          An int.
   */
  protected void update(byte[] data, int offset, int length) {
    if (data == null) {
      throw new NullParameterException("data");
    }
    // After the 64-bit bit count overflows, further input is dropped without any error.
    while ((length > 0) && (!overflow)) {
      --length;
      blockBuffer[bufferPos++] = data[offset++];
      lengthLow += 8;
      // lengthLow wraps to 0 after 2^32 bits, and that wrap carries into lengthHigh.
      if (lengthLow == 0) {
        lengthHigh++;
        if (lengthHigh == 0) {
          // Input too large. overflow.
          overflow = true;
        }
      }
      if (bufferPos == 64) {
        // Process a block.
        processBlock();
      }
    }
  }

  /**
   * Private void Sha1Engine.processBlock method.
   */
  private void processBlock() {
    int ai = 0;
    for (int i = 0; i < 16; i++) {
      // Each byte is masked after shifting so that sign extension does not spill into the higher
      // bytes.
      schedule[i] = ((blockBuffer[ai] << 24) & 0xFF000000);
      schedule[i] |= ((blockBuffer[ai + 1] << 16) & 0x00FF0000);
      schedule[i] |= ((blockBuffer[ai + 2] << 8) & 0x0000FF00);
      schedule[i] |= (blockBuffer[ai + 3] & 0x000000FF);
      ai += 4;
    }
    for (int i = 16; i < 80; i++) {
      ai = schedule[i - 3] ^ schedule[i - 8];
      ai ^= schedule[i - 14];
      ai ^= schedule[i - 16];
      schedule[i] = (ai << 1) | (ai >>> 31);
    }

    int va = hashState[0];
    int vb = hashState[1];
    int vc = hashState[2];
    int vd = hashState[3];
    int ve = hashState[4];
    int tt;

    for (int i = 0; i < 20; i++) {
      tt = (va << 5) | (va >>> 27);
      tt += (vb & vc) | (~vb & vd);
      tt += ve + schedule[i] + ROUND_CONSTANTS[0];
      ve = vd;
      vd = vc;
      vc = (vb << 30) | (vb >>> 2);
      vb = va;
      va = tt;
    }
    for (int i = 20; i < 40; i++) {
      tt = (va << 5) | (va >>> 27);
      tt += vb ^ vc ^ vd;
      tt += ve + schedule[i] + ROUND_CONSTANTS[1];
      ve = vd;
      vd = vc;
      vc = (vb << 30) | (vb >>> 2);
      vb = va;
      va = tt;
    }
    for (int i = 40; i < 60; i++) {
      tt = (va << 5) | (va >>> 27);
      tt += (vb & vc) | (vb & vd) | (vc & vd);
      tt += ve + schedule[i] + ROUND_CONSTANTS[2];
      ve = vd;
      vd = vc;
      vc = (vb << 30) | (vb >>> 2);
      vb = va;
      va = tt;
    }
    for (int i = 60; i < 80; i++) {
      tt = (va << 5) | (va >>> 27);
      tt += vb ^ vc ^ vd;
      tt += ve + schedule[i] + ROUND_CONSTANTS[3];
      ve = vd;
      vd = vc;
      vc = (vb << 30) | (vb >>> 2);
      vb = va;
      va = tt;
    }
    hashState[0] += va;
    hashState[1] += vb;
    hashState[2] += vc;
    hashState[3] += vd;
    hashState[4] += ve;
    // The buffer is empty again after every compressed block.
    bufferPos = 0;
  }

  /**
   * Private void Sha1Engine.padBuffer method.
   */
  private void padBuffer() {
    // Add the bit designating the end of the message.
    if (bufferPos > 55) {
      blockBuffer[bufferPos++] = (byte) 0x080;
      // Pad with zeros up to 64 bytes.
      while (bufferPos < 64) {
        blockBuffer[bufferPos++] = (byte) 0x00;
      }
      processBlock();
      // Now pad up to 56 bytes.
      while (bufferPos < 56) {
        blockBuffer[bufferPos++] = (byte) 0x00;
      }
    } else {
      blockBuffer[bufferPos++] = (byte) 0x080;
      while (bufferPos < 56) {
        blockBuffer[bufferPos++] = (byte) 0x00;
      }
    }

    // The big-endian bit count goes in the last 8 bytes of the final block.
    blockBuffer[56] = (byte) (lengthHigh >>> 24);
    blockBuffer[57] = (byte) (lengthHigh >>> 16);
    blockBuffer[58] = (byte) (lengthHigh >>> 8);
    blockBuffer[59] = (byte) (lengthHigh);
    blockBuffer[60] = (byte) (lengthLow >>> 24);
    blockBuffer[61] = (byte) (lengthLow >>> 16);
    blockBuffer[62] = (byte) (lengthLow >>> 8);
    blockBuffer[63] = (byte) (lengthLow);
    processBlock();
  }
}
