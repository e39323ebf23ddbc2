/*
 * Keeps RSA key components that a subclass fills in as BigIntegers and builds platform keys from
 * them. buildKeys always needs the modulus and public exponent and makes the public key from them.
 * It makes a private key only when the private exponent is set, and any failure ends as error 280.
 */
package ObriLix;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * Holds the RSA key values (keyType 1) and turns them into platform key objects.
 */
abstract class RsaKeyBase extends KeyHolder {

  protected BigInteger modulus = null;
  protected BigInteger publicExponent = null;
  protected BigInteger privateExponent = null;
  protected BigInteger primeP = null;
  protected BigInteger primeQ = null;
  protected BigInteger primeExponentP = null;
  protected BigInteger primeExponentQ = null;
  protected BigInteger crtCoefficient = null;

  protected RsaKeyBase() {
    super();
    keyType = 1;
  }

  /**
   * Keys come from the factory for the named provider. The CRT private key is built only when all
   * five CRT values are set. Otherwise the private key is built from the modulus and private
   * exponent alone. Values that don't form a valid key, and any factory error, become error 280.
   */
  protected void buildKeys(String providerName) {
    if ((modulus == null) || (publicExponent == null)) {
      throw new ObriLixException(280,
          "RSA key data is missing the modulus or the public exponent.");
    }

    try {
      KeyFactory factory = getKeyFactory("RSA", providerName);
      publicKey = factory.generatePublic(new RSAPublicKeySpec(modulus,
          publicExponent));
      if (privateExponent != null) {
        // The CRT form is used when all its values were read.
        if ((primeP != null) && (primeQ != null) && (primeExponentP != null)
            && (primeExponentQ != null) && (crtCoefficient != null)) {
          privateKey = factory.generatePrivate(new RSAPrivateCrtKeySpec(modulus,
              publicExponent, privateExponent, primeP, primeQ, primeExponentP,
              primeExponentQ, crtCoefficient));
        } else {
          privateKey = factory.generatePrivate(new RSAPrivateKeySpec(modulus,
              privateExponent));
        }
      }
    } catch (Exception e) {
      throw new ObriLixException(280,
          "Could not validate RSA key data.");
    }
  }
}
