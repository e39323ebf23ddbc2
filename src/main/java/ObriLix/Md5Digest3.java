package ObriLix;

public class Md5Digest3 extends NamedDigest {

	public Md5Digest3() throws CryptoException, CloneNotSupportedException {
		this(null);
	}

	public Md5Digest3(byte[] buffer)
			throws CryptoException, CloneNotSupportedException {
		super("MD5", buffer);
	}

}
