/*
 * Abstract digest base that keeps its own clone of a caller-supplied byte buffer, empty until set.
 */
package ObriLix;

public abstract class HashAlgorithmBase extends Digest {
	protected byte[] digestBuffer = new byte[0];

	public HashAlgorithmBase() {
	}

	public void setDigestBuffer(byte[] buffer)
			throws CryptoProviderException, CloneNotSupportedException {
		digestBuffer = (byte[]) buffer.clone();
	}
}
