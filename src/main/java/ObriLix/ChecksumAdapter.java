package ObriLix;

/**
 * Delegates value packing and unpacking to CodecUtil.
 */
class ChecksumAdapter extends Checksum {

    public void update(long l, byte[] ab, int i, int j)
    {
        // Packs the value big-endian into the array at the given offset and length.
        CodecUtil.writeBigEndian(l, ab, i, j);
    }

    public long computeChecksum(byte[] ab, int i, int j)
    {
        // The "checksum" is just the big-endian value read back from the array.
        return CodecUtil.readBigEndianLong(ab, i, j);
    }

}
