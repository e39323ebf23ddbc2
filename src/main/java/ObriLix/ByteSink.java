/*
 * Implements the Checksum hooks as plain little-endian storage: update writes the value into the
 * byte range and computeChecksum reads it back.
 */
package ObriLix;

class ByteSink extends Checksum {

	@Override
	public void update(long value, byte[] data, int offset, int length) {
		CodecUtil.writeLittleEndian(value, data, offset, length);

	}

	@Override
	public long computeChecksum(byte[] data, int offset, int length) {
		return CodecUtil.readLittleEndianLong(data, offset, length);
	}

}
