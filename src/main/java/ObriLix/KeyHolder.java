package ObriLix;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Holds a decoded key pair as platform key objects; keyType is 1 for RSA and 2 for DSA.
 */
abstract class KeyHolder {

  protected int keyType = 0;
  protected PublicKey publicKey = null;
  protected PrivateKey privateKey = null;

  protected KeyHolder() {
  }

  /**
   * Returns the platform key factory for the algorithm, from the named security provider, or
   * from the default providers when the name is empty.
   */
  protected KeyFactory getKeyFactory(String algorithm, String providerName) throws Exception {
    if ((providerName == null) || (providerName.length() == 0)) {
      return KeyFactory.getInstance(algorithm);
    }
    return KeyFactory.getInstance(algorithm, providerName);
  }
}
