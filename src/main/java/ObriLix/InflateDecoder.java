package ObriLix;

public class InflateDecoder
{
    public int[] buildCodeLengthOrder()
    {
        return new int[] { 16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15 };
    }

    private static int[] CODE_LENGTH_ORDER = new int[19];
    
    private int literalCount;
    private int distanceCount;
    private byte[] literalCodeLengths;
    private byte[] distanceCodeLengths;
    // The current state.
    // (Note that there are fall-through cases.)
    int state;
    private byte[] codeLengths;
    private byte[] codeLengthCodeLengths;
    private HuffmanTable codeLengthTree;
    int codeLengthCount;
    int codeLengthIndex;
    int codeLengthState;
    int currentSymbol;
    byte pending = 0;

    public InflateDecoder()
    {
        CODE_LENGTH_ORDER = buildCodeLengthOrder();
        state = 0;
    }

    /**
     * Read code lengths
     * @param input Bit input
     * @param decodedCodes Array of codes
     * @param decoder Huffman symbol reader
     * @return true if all codes can be decoded
     */
    boolean decodeCodeLengths(BitInput input, byte[] decodedCodes, HuffmanTable decoder)
    {
        while (this.codeLengthIndex < decodedCodes.length)
        {
            if (this.codeLengthState == 6)
            {
                this.currentSymbol = decoder.decodeSymbol(input);

                if(this.currentSymbol == -1)
                    return false;

                this.codeLengthState = 7;
            }

            int repeatCount;
            switch (this.currentSymbol)
            {
                case 16:
                    byte previousCode = decodedCodes[codeLengthIndex - 1];
                    repeatCount = 2 + input.tryReadBits(2) + 1;
                    if(repeatCount == 2)
                        return false;

                    this.codeLengthState = 6;

                    while((repeatCount--)>0)
                        decodedCodes[codeLengthIndex++] = previousCode;
                    break;
                case 17:
                    repeatCount = 2 + input.tryReadBits(3) + 1;
                    if(repeatCount == 2)
                        return false;

                    this.codeLengthState = 6;

                    while((repeatCount--)>0)
                        decodedCodes[codeLengthIndex++] = 0;
                    break;
                case 18:
                    repeatCount = 10 + input.tryReadBits(7) + 1;
                    if(repeatCount == 10)
                        return false;

                    this.codeLengthState = 6;

                    while((repeatCount--)>0)
                        decodedCodes[codeLengthIndex++] = 0;
                    break;
                default:
                    decodedCodes[codeLengthIndex++] = (byte) this.currentSymbol;
                    this.codeLengthState = 6;
                    break;
            }
        }

        return true;
    }

    /**
     * Decode a block header
     * @param input Bit input
     */
    public void decodeBlockHeader(BitInput input)
    {
        try
        {
            switch (this.state)
            {
                case 0:
                    /***************************/
                    /* (Part 1) Read 5 bits, calculate the literal count from 257 to 286 (HLIT + 257) */
                    this.literalCount = input.readBits(5) + 257;
                    this.state = 1;
                    /* Falls through */
                case 1:
                    /***************************/
                    /* (Part 2) Read 5 bits, calculate the distance count from 1-32 (HDIST + 1) */
                    this.distanceCount = input.readBits(5) + 1;
                    this.state = 2;
                    this.codeLengths = new byte[this.literalCount + this.distanceCount];
                    /* Falls through */
                case 2:
                    /***************************/
                    /* (Part 3) Read 4 bits, calculate the code length count from 4-19 (HCLEN + 4) */
                    this.codeLengthCount = input.readBits(4) + 4;
                    this.codeLengthCodeLengths = new byte[19];
                    this.codeLengthIndex = 0;
                    this.state = 3;
                    /* Falls through */
                case 3:
                    /* (Part 4) Read an arrary of 3-bit code lengths based on the code length count (HCLEN) */
                    while (this.codeLengthIndex < this.codeLengthCount)
                    {
                        int code = input.tryReadBits(3);

                        if(code == -1) throw new ObriLixException(130, "Out of input");

                        this.codeLengthCodeLengths[CODE_LENGTH_ORDER[codeLengthIndex]] = (byte) code;

                        this.codeLengthIndex++;
                    }

                    /* Build a tree from the 3-bit code lengths read in the step above */
                    this.codeLengthTree = new HuffmanTable(this.codeLengthCodeLengths);
                    this.codeLengthIndex = 0;
                    this.state = 4;
                    this.codeLengthState = 6;
                    /* Falls through */
                case 4:
                    /***************************/
                    /* (Part 5) Read a sequence of code lengths(literal + distance) based on the huffman tree derived in Part 4 */
                    if(!decodeCodeLengths(input, this.codeLengths, this.codeLengthTree))
                        throw new ObriLixException(130, "Out of input");

                    this.literalCodeLengths = new byte[this.literalCount];
                    this.distanceCodeLengths = new byte[this.distanceCount];

                    System.arraycopy(this.codeLengths, 0, this.literalCodeLengths, 0, this.literalCodeLengths.length);
                    System.arraycopy(this.codeLengths, this.literalCodeLengths.length, this.distanceCodeLengths, 0, this.distanceCodeLengths.length);
            }
        }
        catch(Exception ex)
        {
            if(ex instanceof ObriLixException)
            {
                throw (ObriLixException) ex;
            }
            throw new ObriLixException(101, "Error in file header");
        }
    }

    /**
     * Get the literal tree
     * @return Huffman tree
     */
    public HuffmanTable getLiteralTree()
    {
        return new HuffmanTable(this.literalCodeLengths);
    }

    /**
     * Get the distance tree
     * @return Huffman tree
     */
    public HuffmanTable getDistanceTree()
    {
        return new HuffmanTable(this.distanceCodeLengths);
    }
}
