package ObriLix;

/**
 * Canonical Huffman code of deflate (RFC 1951 3.2.2), built from the code length of each symbol.
 * Symbols are found through a table indexed by the next bits of input, as BitInput returns them
 * (first code bit lowest), so the codes are stored bit-reversed.
 */
public class HuffmanTable {
  private static final int MAX_BITS = 15;

  private static HuffmanTable fixedLiteral = null;
  private static HuffmanTable fixedDistance = null;

  /** Longest code length in use. */
  private int maxLength;

  /** Entry per maxLength-bit input: symbol << 4 | code length, or -1 for no code. */
  private int[] table;

  /**
   * @param codeLengths the code length of each symbol; 0 means the symbol is not used.
   */
  public HuffmanTable(byte[] codeLengths) {
    int[] lengthCount = new int[MAX_BITS + 1];
    maxLength = 0;
    for (int i = 0; i < codeLengths.length; i++) {
      int len = codeLengths[i];
      if (len < 0 || len > MAX_BITS)
        throw new ObriLixException(101, "Invalid Huffman code length.");
      if (len > 0) {
        lengthCount[len]++;
        if (len > maxLength)
          maxLength = len;
      }
    }

    // First code of each length; too many codes of one length cannot be a prefix code.
    int[] nextCode = new int[MAX_BITS + 1];
    int code = 0;
    int left = 1;
    for (int len = 1; len <= MAX_BITS; len++) {
      code = (code + lengthCount[len - 1]) << 1;
      nextCode[len] = code;
      left = (left << 1) - lengthCount[len];
      if (left < 0)
        throw new ObriLixException(101, "Invalid Huffman code.");
    }

    int size = 1 << maxLength;
    table = new int[size];
    for (int i = 0; i < size; i++)
      table[i] = -1;
    for (int symbol = 0; symbol < codeLengths.length; symbol++) {
      int len = codeLengths[symbol];
      if (len == 0)
        continue;
      int reversed = (BitPermutation.permute(nextCode[len]++) & 0xffff) >> (16 - len);
      // Every input whose low len bits are this code decodes to the symbol.
      for (int i = reversed; i < size; i += 1 << len)
        table[i] = symbol << 4 | len;
    }
  }

  /**
   * Reads the next symbol.
   *
   * @return the symbol, or -1 with nothing consumed when the input ends inside the code.
   */
  public int decodeSymbol(BitInput input) {
    int entry;
    int bits = input.peekBits(maxLength);
    if (bits >= 0) {
      entry = table[bits];
    } else {
      // Near the end of the input a short code may still be complete.
      entry = -1;
      for (int n = 1; n < maxLength; n++) {
        bits = input.peekBits(n);
        if (bits < 0)
          return -1;
        int e = table[bits];
        if (e != -1 && (e & 15) <= n) {
          entry = e;
          break;
        }
      }
      if (entry == -1)
        return -1;
    }
    if (entry == -1)
      throw new ObriLixException(101, "Invalid Huffman code.");
    input.skipBits(entry & 15);
    return entry >> 4;
  }

  /** Literal/length code of fixed Huffman blocks (RFC 1951 3.2.6). */
  public static synchronized HuffmanTable fixedLiteralTable() {
    if (fixedLiteral == null) {
      byte[] lengths = new byte[288];
      int i = 0;
      while (i < 144)
        lengths[i++] = 8;
      while (i < 256)
        lengths[i++] = 9;
      while (i < 280)
        lengths[i++] = 7;
      while (i < 288)
        lengths[i++] = 8;
      fixedLiteral = new HuffmanTable(lengths);
    }
    return fixedLiteral;
  }

  /** Distance code of fixed Huffman blocks: 30 codes of 5 bits. */
  public static synchronized HuffmanTable fixedDistanceTable() {
    if (fixedDistance == null) {
      byte[] lengths = new byte[30];
      for (int i = 0; i < lengths.length; i++)
        lengths[i] = 5;
      fixedDistance = new HuffmanTable(lengths);
    }
    return fixedDistance;
  }
}
