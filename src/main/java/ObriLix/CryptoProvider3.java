package ObriLix;

import java.util.List;
import java.util.Vector;

/**
 * The default crypto provider, creating hash algorithm objects by name.
 */
class CryptoProvider3 extends CryptoProvider2 {
	private List signatureAlgorithms = new Vector();
	private List hashAlgorithms = new Vector();
	private List macAlgorithms = new Vector();
	private List randomAlgorithms = new Vector();
	private List cipherAlgorithms = new Vector();

	public CryptoProvider3() {
		super();

		signatureAlgorithms.add("rsa");
		signatureAlgorithms.add("dsa");
		hashAlgorithms.add("sha1");
		hashAlgorithms.add("sha256");
		hashAlgorithms.add("md2");
		hashAlgorithms.add("md4");
		hashAlgorithms.add("md5");
		hashAlgorithms.add("md5sha1");
		macAlgorithms.add("hmacsha1");
		macAlgorithms.add("hmacsha256");
		macAlgorithms.add("hmacmd5");
		randomAlgorithms.add("rng");
		cipherAlgorithms.add("aes");
		cipherAlgorithms.add("3des");
		cipherAlgorithms.add("tripledes");
		cipherAlgorithms.add("des");
	}// CryptoProvider3

	/**
	 * Returns the name of the current cryptoprovider.
	 *
	 * @return the name of the current cryptoprovider
	 */
	public String getName() {
		return "Exampleco Default Crypto Provider";
	}// getName

	/**
	 * Creates a hash algorithm object for the given algorithm name.
	 *
	 * @param algorithm the case-insensitive name of the hash algorithm
	 * @return the hash algorithm object
	 */
	public Digest createHash(String algorithm) throws CryptoProviderException {
		String algorithm_lc = algorithm.toLowerCase();

		if (algorithm_lc.equals("sha1"))
			return new Sha1Engine();
		if (algorithm_lc.equals("md2"))
			return new Md2Digest();
		if (algorithm_lc.equals("md4"))
			return new Md4Digest();
		if (algorithm_lc.equals("md5"))
			return new Md5Digest2();
		if (algorithm_lc.equals("md5sha1"))
			return new CompositeDigest();
		if (algorithm_lc.equals("sha256"))
			return new Sha256Digest.AsDigest();

		throw new CryptoProviderException(
				"Could not create hash algorithm: \"" + algorithm
						+ "\" not supported.");
	}// createHash

}// CryptoProvider3
