package ObriLix;

/**
 * Decoder for deflate compressed data. Compressed input is added with
 * <code>setInput</code> and decompressed data is read with
 * <code>inflate</code>.
 */
public class DeflateDecoder {
  /**
   * These are the deflate length and distance tables. Index = length symbol - 257, or the distance
   * symbol itself. Only 30 of the 32 distance entries are filled.
   */
  protected static int[] lengthBase = new int[29];
  protected static int[] lengthExtraBits = new int[29];
  protected static int[] distBase = new int[32];
  protected static int[] distExtraBits = new int[32];

  protected int state;
  int codeState;
  int extraLen = 0;
  int copyLen = 0;
  int copyDist = 0;
  int storedLength = 0;
  protected BitInput input;

  private boolean lastBlock = false;
  protected SlidingWindow window;
  protected int totalIn;
  protected int totalOut;

  private InflateDecoder dynamicDecoder;
  private HuffmanTable literalTree;
  private HuffmanTable distanceTree;

  protected void initTables() {
    int idx = 0;

    // For example, symbol 266 is index 9: base 13 with 1 extra bit, giving lengths 13 to 14. The
    // last code, 285, is exactly 258 with no extra bits.
    lengthBase[idx++] = 3;
    lengthBase[idx++] = 4;
    lengthBase[idx++] = 5;
    lengthBase[idx++] = 6;
    lengthBase[idx++] = 7;
    lengthBase[idx++] = 8;
    lengthBase[idx++] = 9;
    lengthBase[idx++] = 10;
    lengthBase[idx++] = 11;
    lengthBase[idx++] = 13;
    lengthBase[idx++] = 15;
    lengthBase[idx++] = 17;
    lengthBase[idx++] = 19;
    lengthBase[idx++] = 23;
    lengthBase[idx++] = 27;
    lengthBase[idx++] = 31;
    lengthBase[idx++] = 35;
    lengthBase[idx++] = 43;
    lengthBase[idx++] = 51;
    lengthBase[idx++] = 59;
    lengthBase[idx++] = 67;
    lengthBase[idx++] = 83;
    lengthBase[idx++] = 99;
    lengthBase[idx++] = 115;
    lengthBase[idx++] = 131;
    lengthBase[idx++] = 163;
    lengthBase[idx++] = 195;
    lengthBase[idx++] = 227;
    lengthBase[idx++] = 258;

    idx = 0;
    lengthExtraBits[idx++] = 0;
    lengthExtraBits[idx++] = 0;
    lengthExtraBits[idx++] = 0;
    lengthExtraBits[idx++] = 0;
    lengthExtraBits[idx++] = 0;
    lengthExtraBits[idx++] = 0;
    lengthExtraBits[idx++] = 0;
    lengthExtraBits[idx++] = 0;
    lengthExtraBits[idx++] = 1;
    lengthExtraBits[idx++] = 1;
    lengthExtraBits[idx++] = 1;
    lengthExtraBits[idx++] = 1;
    lengthExtraBits[idx++] = 2;
    lengthExtraBits[idx++] = 2;
    lengthExtraBits[idx++] = 2;
    lengthExtraBits[idx++] = 2;
    lengthExtraBits[idx++] = 3;
    lengthExtraBits[idx++] = 3;
    lengthExtraBits[idx++] = 3;
    lengthExtraBits[idx++] = 3;
    lengthExtraBits[idx++] = 4;
    lengthExtraBits[idx++] = 4;
    lengthExtraBits[idx++] = 4;
    lengthExtraBits[idx++] = 4;
    lengthExtraBits[idx++] = 5;
    lengthExtraBits[idx++] = 5;
    lengthExtraBits[idx++] = 5;
    lengthExtraBits[idx++] = 5;
    lengthExtraBits[idx++] = 0;

    idx = 0;
    // For example, distance symbol 4 is base 5 with 1 extra bit, giving distances 5 to 6.
    distBase[idx++] = 1;
    distBase[idx++] = 2;
    distBase[idx++] = 3;
    distBase[idx++] = 4;
    distBase[idx++] = 5;
    distBase[idx++] = 7;
    distBase[idx++] = 9;
    distBase[idx++] = 13;
    distBase[idx++] = 17;
    distBase[idx++] = 25;
    distBase[idx++] = 33;
    distBase[idx++] = 49;
    distBase[idx++] = 65;
    distBase[idx++] = 97;
    distBase[idx++] = 129;
    distBase[idx++] = 193;
    distBase[idx++] = 257;
    distBase[idx++] = 385;
    distBase[idx++] = 513;
    distBase[idx++] = 769;
    distBase[idx++] = 1025;
    distBase[idx++] = 1537;
    distBase[idx++] = 2049;
    distBase[idx++] = 3073;
    distBase[idx++] = 4097;
    distBase[idx++] = 6145;
    distBase[idx++] = 8193;
    distBase[idx++] = 12289;
    distBase[idx++] = 16385;
    distBase[idx++] = 24577;

    idx = 0;
    distExtraBits[idx++] = 0;
    distExtraBits[idx++] = 0;
    distExtraBits[idx++] = 0;
    distExtraBits[idx++] = 0;
    distExtraBits[idx++] = 1;
    distExtraBits[idx++] = 1;
    distExtraBits[idx++] = 2;
    distExtraBits[idx++] = 2;
    distExtraBits[idx++] = 3;
    distExtraBits[idx++] = 3;
    distExtraBits[idx++] = 4;
    distExtraBits[idx++] = 4;
    distExtraBits[idx++] = 5;
    distExtraBits[idx++] = 5;
    distExtraBits[idx++] = 6;
    distExtraBits[idx++] = 6;
    distExtraBits[idx++] = 7;
    distExtraBits[idx++] = 7;
    distExtraBits[idx++] = 8;
    distExtraBits[idx++] = 8;
    distExtraBits[idx++] = 9;
    distExtraBits[idx++] = 9;
    distExtraBits[idx++] = 10;
    distExtraBits[idx++] = 10;
    distExtraBits[idx++] = 11;
    distExtraBits[idx++] = 11;
    distExtraBits[idx++] = 12;
    distExtraBits[idx++] = 12;
    distExtraBits[idx++] = 13;
    distExtraBits[idx++] = 13;
  }

  public DeflateDecoder() {
    initTables();
    totalIn = 0;
    totalOut = 0;
    input = new BitInput();
    // 32768 covers the largest distance: base 24577 plus 13 extra bits (8191) gives 32768.
    window = new SlidingWindow(32768);
    state = 0;
  }

  public int getAvailableOutput() {
    return window.getFilled();
  }

  /**
   * Decodes Huffman encoded symbols in the input stream writing them in the
   * sliding window and copying previous entries as appropriate.
   * 
   * @return false if all input is used up. At least one more byte of input
   *         is needed (which may be serveral bits).
   */
  private boolean decodeHuffman() {
    int free = window.getFreeSpace();
    // 258 is the longest copy a single length code can produce, so each pass has room for any one
    // symbol.
    while (free >= 258) {
      int symbol;
      // codeState records how far into a length/distance pair decoding got. A return for lack of
      // input resumes at the same step on the next call; the cases fall through on purpose.
      switch (codeState) {
      case 10:
        // Symbols 0 to 255 are literal bytes. -1 means the input ran out before a full code could
        // be read.
        while (((symbol = literalTree.decodeSymbol(input)) & ~0xff) == 0) {
          window.write(symbol);
          free--;
          if (free < 258) {
            return true;
          }
        }
        if (symbol == -1) {
          return false;
        } else if (symbol == 256) {
          // Symbol 256 ends the block; state 0 reads the next block header.
          state = 0;
          return true;
        }

        copyLen = lengthBase[symbol - 257];
        extraLen = lengthExtraBits[symbol - 257];
        codeState = 11;
      case 11:

        if (extraLen > 0) {
          int bits = input.peekBits(extraLen);
          // A negative value means not enough bits. Nothing is consumed, so the same step retries
          // later.
          if (bits < 0) {
            return false;
          }
          copyLen += bits;
          input.skipBits(extraLen);
        }

        codeState = 12;
      case 12:

        symbol = distanceTree.decodeSymbol(input);

        if (symbol == -1)
          return false;

        copyDist = distBase[symbol];
        extraLen = distExtraBits[symbol];

        codeState = 13;
      case 13:

        // This check comes before the distance extra bits are consumed, so the step can be retried
        // after copyOut frees space.
        if (copyLen > free)
          return true;

        if (extraLen > 0) {
          int bits = input.peekBits(extraLen);
          if (bits < 0) {
            return false;
          }
          copyDist += bits;
          input.skipBits(extraLen);
        }

        window.copyFromHistory(copyLen, copyDist);
        free -= copyLen;

        codeState = 10;
      }
    }

    return true;
  }

  /**
   * Decodes the next part of the compressed stream.
   * 
   * @return false if more input is needed or the last block has been
   *         decoded, true otherwise.
   */
  protected boolean decodeBlocks() {
    try {
      switch (this.state) {
      case 0: {
        if (lastBlock) {
          this.state = 7;
          return false;
        }

        // Bit 0 of the header is the final-block flag; bits 1 to 2 give the type: 0 stored, 1
        // fixed Huffman, 2 dynamic, 3 invalid.
        int type = input.readBits(3);
        lastBlock = ((type & 1) == 1);

        switch (type >> 1) {
        case 0:
          // A stored block's length fields start on a byte boundary.
          input.alignToByte();
          this.state = 1;
          break;
        case 1:
          literalTree = HuffmanTable.fixedLiteralTable();
          distanceTree = HuffmanTable.fixedDistanceTable();
          codeState = 10;
          this.state = 8;
          break;
        case 2:
          this.state = 6;
          dynamicDecoder = new InflateDecoder();
          break;
        default:
          throw new ObriLixException(
              101, "Unknown block type.");
        }
        return true;
      }
      case 1:
        // Cases 1 to 3 fall through, but each records its state first, so a call that stops for
        // lack of input resumes at the right field.
        storedLength = input.readBits(16);
        this.state = 2;

      case 2:
        // NLEN must be the one's complement of LEN. For example, LEN 0x0005 requires 0xfffa.
        if (input.readBits(16) != (storedLength ^ 0xffff))
          throw new ObriLixException(
              101, "Bad length.");
        this.state = 3;

      case 3:
        int copied = window.fillFrom(input, storedLength);
        storedLength -= copied;
        if (storedLength == 0)
          this.state = 0;
        // Returns true when the block is done or input is still left, and false when more input is
        // needed to finish the block.
        return ((storedLength == 0) || !input.needsInput());

      // Falls through into case 8 once the tables are read, so decoding starts in the same call.
      case 6:
        dynamicDecoder.decodeBlockHeader(input);
        literalTree = dynamicDecoder.getLiteralTree();
        distanceTree = dynamicDecoder.getDistanceTree();
        this.state = 8;
        codeState = 10;
      case 8:
        return decodeHuffman();
      case 7:
        return false;
      default:
        throw new ObriLixException(
            199, "End of case statement!");
      }
    } catch (ObriLixException err) {
      // An ObriLixException with code 130 ends the call with false instead of being passed on. Any
      // other kind of exception is replaced by code 101.
      if (err.getErrorCode() == 130) {
        return false;
      }
      throw err;
    } catch (Exception e) {
      throw new ObriLixException(
          101, "Error decoding compressed data.");
    }
  }

  /**
   * Adds compressed input.
   * 
   * @param buf
   *          the input.
   * @param off
   *          the start offset in buf.
   * @param len
   *          the number of bytes to add.
   */
  public void setInput(byte[] buf, int off, int len) {
    input.append(buf, off, len);
    // totalIn counts the compressed bytes added.
    totalIn += len;
  }

  /**
   * Decompresses the available compressed data and stores it in the given array.
   * It returns the number of bytes stored in buf, at most len.
   *
   * @param buf
   *          the array where the decompressed data should be stored.
   * @param off
   *          the start offset off the array.
   * @param len
   *          the maximum number of bytes to store; must be positive.
   * 
   * @return the number of bytes actually decompressed and stored in array.
   */
  public int inflate(byte[] buf, int off, int len) {
    // len must be positive; zero or negative is rejected with code 199.
    if (len <= 0)
      throw new ObriLixException(
          199, "Can't inflate <= 0 bytes of input!");
    int totalBytes = 0;

    while (true) {
      // Decoded bytes already in the window are handed out before more input is decoded. totalOut
      // counts the bytes handed out.
      int bytesRead = window.copyOut(buf, off, len);
      off += bytesRead;
      totalBytes += bytesRead;
      totalOut += bytesRead;
      len -= bytesRead;
      if (len == 0) {
        return totalBytes;
      }
      // Stops only when decoding can make no progress and the window is empty. Otherwise the loop
      // drains the bytes just decoded.
      if (!decodeBlocks() && window.getFilled() <= 0)
        return totalBytes;
    }
  }
}
