/*
 * MD5 keyed digest; the no-argument constructor passes a null key to KeyedDigestBase.
 */
package ObriLix;

public class Md5Digest3 extends KeyedDigestBase {

	public Md5Digest3() throws CryptoException, CloneNotSupportedException {
		this(null);
	}

	public Md5Digest3(byte[] key)
			throws CryptoException, CloneNotSupportedException {
		super("MD5", key);
	}

}
