/*
 * Holds DSA domain parameters and key values and turns them into platform key objects. A subclass
 * fills the BigInteger fields and then calls buildKeys, which checks that they are present,
 * derives a missing public value from the private one, and builds the keys through a KeyFactory
 * for the named provider. Any failure is raised as ObriLixException code 280.
 */
package ObriLix;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

abstract class DsaKeyBase extends KeyHolder {

  protected BigInteger privateValue = null;
  protected BigInteger prime = null;
  protected BigInteger subgroupOrder = null;
  protected BigInteger generator = null;
  protected BigInteger publicValue = null;

  protected DsaKeyBase() {
    super();
    keyType = 2;
  }

  protected void buildKeys(String providerName) {
    if ((prime == null) || (subgroupOrder == null) || (generator == null)) {
      throw new ObriLixException(280,
          "DSA key data is missing one or more parameters.");
    }

    if ((publicValue == null) && (privateValue == null)) {
      throw new ObriLixException(280,
          "DSA key data contained no public or private values.");
    }

    if (publicValue == null) {
      // We need to derive the public key from the
      // private key...
      publicValue = generator.modPow(privateValue, prime);
    }

    try {
      KeyFactory factory = getKeyFactory("DSA", providerName);
      if (publicValue != null) {
        DSAPublicKeySpec spec = new DSAPublicKeySpec(publicValue,
            prime, subgroupOrder, generator);
        publicKey = factory.generatePublic(spec);
      }
      // privateKey is set only when a private value was supplied, so public-only input leaves it
      // unchanged.
      if (privateValue != null) {
        DSAPrivateKeySpec spec2 = new DSAPrivateKeySpec(privateValue, prime,
            subgroupOrder, generator);
        privateKey = factory.generatePrivate(spec2);
      }
    } catch (Exception e) {
      // The cause is dropped, so every failure in this block reports the same message.
      throw new ObriLixException(280,
          "Could not validate DSA key data.");
    }
  }
}
