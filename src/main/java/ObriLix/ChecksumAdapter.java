/*
 * Packs a long into a byte range and reads one back, handing both directions to CodecUtil's
 * big-endian helpers.
 */
package ObriLix;

/**
 * Delegates value packing and unpacking to CodecUtil.
 */
class ChecksumAdapter extends Checksum {

    public void update(long value, byte[] data, int offset, int length)
    {
        CodecUtil.writeBigEndian(value, data, offset, length);
    }

    public long computeChecksum(byte[] data, int offset, int length)
    {
        return CodecUtil.readBigEndianLong(data, offset, length);
    }

}
