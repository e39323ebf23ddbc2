/*
 * Reads the public exponent, then the modulus, as unsigned integers, reports any read failure as
 * error 280, and then builds the keys.
 */
package ObriLix;

import java.math.BigInteger;

class BigIntegerKey extends RsaKeyBase {

  public BigIntegerKey(DerReader reader, String providerName) {
    try {
      this.publicExponent = new BigInteger(1, reader.readBytes());
      this.modulus = new BigInteger(1, reader.readBytes());
    }
    catch (Exception ignored) {
      throw new ObriLixException(280, "Error decoding key: password was incorrect.");
    }
    buildKeys(providerName);
  }
}
