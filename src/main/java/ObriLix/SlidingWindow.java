package ObriLix;

/**
 * Sliding window used by the deflate decoder.
 *
 * Bytes are written to the window and back references are copied from
 * the window's history. Decoded bytes are taken out of the window with
 * <code>copyOut</code>.
 *
 * The copy operation takes a length and a distance parameter, where
 * distance is counting backward the number of bytes in the window.
 * The copied bytes may overlap the written bytes; in this case the
 * just copied bytes are repeated.
 */
public class SlidingWindow {
  /**
   * Window size in bytes.
   */
  private int windowSize = 0;

  /**
   * Mask used to wrap positions at the end of the window (size - 1).
   */
  private int windowMask = 0;

  /**
   * The window we work on.
   */
  private byte[] window = null;

  /**
   * Number of bytes written but not yet copied out.
   */
  private int filled = 0;

  /**
   * Write position.
   */
  private int writePos = 0;

  /**
   * Create a sliding window.
   */
  public SlidingWindow(int wsize) {
    // The size must be a power of two so that windowMask wraps positions. For example, 32768 gives
    // the mask 0x7fff.
    windowSize = wsize;
    windowMask = wsize - 1;
    window = new byte[wsize];
  }

  public void write(int c) {
    filled++;
    window[writePos++] = (byte) c;
    // Wraps 32768 back to 0.
    writePos &= windowMask;
  }

  /**
   * Copies len bytes one by one from src, wrapping both positions at
   * the end of the window.
   */
  private void copyOverlapping(int src, int len, int dist) {
    for (int i = 0; i < len; i++) {
      window[writePos++] = window[src++];
      writePos &= windowMask;
      src &= windowMask;
    }
  }

  /**
   * Copies bytes from the window's history to the write position.
   * The bytes (dist upto 1 before the current position) are copied
   * again and again till length bytes are copied.
   * @param len the number of bytes to copy
   * @param dist the distance of the bytes from current position
   */
  public void copyFromHistory(int len, int dist) {
    filled += len;
    // Masking handles a distance that reaches past index 0. For example, writePos 5 and dist 10
    // give src 32763.
    int src = (writePos - dist) & windowMask;
    int border = windowSize - len;
    // Fast path for when neither the source nor the target range runs past the end of the array.
    // writePos + len then stays below windowSize, so no masking is needed.
    if (src <= border && writePos < border) {
      if (len <= dist) {
        // With len <= dist the copied bytes are all history, so one block copy is enough.
        System.arraycopy(window, src, window, writePos, len);
        writePos += len;
      } else {
        /* Source and destination overlap: copy byte by byte so that
         * the just copied bytes are repeated.
         */
        while (len-- > 0)
          window[writePos++] = window[src++];
      }
    } else
      copyOverlapping(src, len, dist);
  }

  /**
   * Copy from input to window.
   * @param input the input where we should copy from.
   * @param length the number of bytes to copy.
   * @return the number of bytes actually copied.
   */
  public int fillFrom(BitInput input, int length) {
    // The copy is capped by both the free space and the input available, so it never overwrites
    // bytes that were not copied out.
    if (windowSize - filled < length)
      length = windowSize - filled;
    if (input.available() < length)
      length = input.available();
    int bytesRead;
    int bytesToEnd = windowSize - writePos;
    if (length > bytesToEnd) {
      /* We have to do two reads here. */
      if ((bytesRead =
            input.read(window, writePos, bytesToEnd)) == bytesToEnd)
        bytesRead += input.read(window, 0, length - bytesToEnd);
    } else {
      bytesRead = input.read(window, writePos, length);
    }
    // Only the bytes actually read move writePos and filled.
    writePos = (writePos + bytesRead) & windowMask;
    filled += bytesRead;
    return bytesRead;
  }

  /**
   * Gets the number of free bytes in sliding window.
   * @return the free space in sliding window.
   */
  public int getFreeSpace() {
    return windowSize - filled;
  }

  /**
   * Gets the number of bytes in sliding window that were not yet
   * copied out.
   * @return the number of bytes available.
   */
  public int getFilled() {
    return filled;
  }

  /**
   * Copies the contents of the window to output.
   * It will not copy more bytes than are in the window
   * (getFilled) or given with length.
   * @return the number of bytes actually copied.
   */
  public int copyOut(byte[] output, int offset, int length) {
    // The bytes not yet copied out start at writePos - filled. windowEnd marks the end of the part
    // taken now.
    int windowEnd = writePos;
    if (length > filled) {
      length = filled;
    } else {
      // When fewer bytes than filled are asked for, the oldest ones are taken. The end is then
      // start + length, wrapped.
      windowEnd = (windowEnd - filled + length) & windowMask;
    }

    int bytesCopied = length;

    // A positive amount means the range wraps. For example, size 32768, windowEnd 100 and length
    // 300 give amount 200: first window[32568..32768), then window[0..100).
    int amount = length - windowEnd;
    if (amount > 0) {
      System.arraycopy(window, windowSize - amount,
                       output, offset, amount);
      offset += amount;
      length = windowEnd;
    }
    System.arraycopy(window, windowEnd - length, output, offset, length);
    filled -= bytesCopied;
    if (filled < 0) {
      throw new ObriLixException(199, "window not filled");
    }
    return bytesCopied;
  }
}
