/*
 * Reverses the bit order of 16-bit values using a table of reversed nibbles built once when the
 * class loads.
 */
package ObriLix;

class BitPermutation {
    private static byte nibbleTable[] = null;

    // Reverses the order of the low 16 bits.
    public static short permute(int i)
    {
        // i must be in 0 to 65535, since i >> 12 indexes the table directly; 0x0001 gives 0x8000.
        return (short)((nibbleTable[i & 0xf] << 12 | nibbleTable[i >> 4 & 0xf] << 8 | nibbleTable[i >> 8 & 0xf] << 4 | nibbleTable[i >> 12] & 0xf) & 0xffff);
    }


    static 
    {
        // nibbleTable[n] is n with its four bits reversed
        nibbleTable = new byte[16];
        nibbleTable[0] = 0;
        nibbleTable[1] = 8;
        nibbleTable[2] = 4;
        nibbleTable[3] = 12;
        // Adding 4, 8 or 12 to n sets bit 2, bit 3 or both, which land on bit 1, bit 0 or both
        // once reversed, so 2, 1 or 3 is added; entry 6 is 4 + 2 = 6.
        for (int i = 0; i < 4; i++)
        {
            nibbleTable[4 + i] = (byte)((nibbleTable[i] + 2) & 0xf);
            nibbleTable[8 + i] = (byte)((nibbleTable[i] + 1) & 0xf);
            nibbleTable[12 + i] = (byte)((nibbleTable[i] + 3) & 0xf);
        }

    }
}
