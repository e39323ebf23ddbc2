/*
 * Creates hash, random and symmetric cipher objects from algorithm names, matched without regard
 * to case. Any other name throws a CryptoException that quotes the requested name. The constructor
 * fills the name lists for the asymmetric, hash, MAC, random and symmetric families.
 */
package ObriLix;

import java.util.List;
import java.util.Vector;

class DefaultCryptoProvider extends CryptoProviderBase {

    public DefaultCryptoProvider() {
        asymmetricNames = new Vector();
        hashNames = new Vector();
        macNames = new Vector();
        rngNames = new Vector();
        symmetricNames = new Vector();
        asymmetricNames.add("rsa");
        asymmetricNames.add("dsa");
        hashNames.add("sha1");
        hashNames.add("sha256");
        hashNames.add("md2");
        hashNames.add("md4");
        hashNames.add("md5");
        hashNames.add("md5sha1");
        macNames.add("hmacsha1");
        macNames.add("hmacsha256");
        macNames.add("hmacmd5");
        rngNames.add("rng");
        symmetricNames.add("aes");
        symmetricNames.add("3des");
        symmetricNames.add("tripledes");
        symmetricNames.add("des");
    }

    public String getName() {
        return "Acme Default Crypto Provider";
    }

    /**
     * Accepts sha1, md2, md4, md5, md5sha1 and sha256, returning a new object on each call. A null
     * name throws NullPointerException from toLowerCase.
     */
    public HashAlgorithm createHash(String name)
            throws CryptoException {
        String lowerName = name.toLowerCase();
        if (lowerName.equals("sha1"))
            return new Sha1Digest();
        if (lowerName.equals("md2"))
            return new Md2Hash();
        if (lowerName.equals("md4"))
            return new Md5Digest();
        if (lowerName.equals("md5"))
            return new Md5Algorithm();
        if (lowerName.equals("md5sha1"))
            return new Md5Sha1Hash();
        if (lowerName.equals("sha256"))
            return new Sha256Digest();
        else
            throw new CryptoException(String.valueOf((new StringBuffer("Could not create hash algorithm: \"")).append(name).append("\" not supported.")));
    }

    /**
     * Only "rng" is accepted; each call returns a new SecureRandomSource.
     */
    public ByteConsumer createRandom(String name)
            throws CryptoException {
        String lowerName = name.toLowerCase();
        if (lowerName.equals("rng")) {
            return new SecureRandomSource();
        } else {
            throw new CryptoException(String.valueOf((new StringBuffer("Could not create random number generator: \"")).append(name).append("\" not supported.")));
        }
    }

    /**
     * Accepts aes, 3des or tripledes (both give the same class), des and rc2, returning a new
     * cipher object on each call.
     */
    public BlockCipherBase2 createSymmetric(String name)
            throws CryptoException {
        String lowerName = name.toLowerCase();
        if (lowerName.equals("aes"))
            return new AesCipher();
        if (lowerName.equals("3des") || lowerName.equals("tripledes"))
            return new BlockCipherHelper();
        if (lowerName.equals("des"))
            return new DesCipher();
        if (lowerName.equals("rc2"))
            return new Rc2Cipher();
        else
            throw new CryptoException(String.valueOf((new StringBuffer("Could not create symmetric algorithm: \"")).append(name).append("\" not supported.")));
    }

    private List asymmetricNames;
    private List hashNames;
    private List macNames;
    private List rngNames;
    private List symmetricNames;
}
