/*
 * Parses DER-encoded DSA private key data: after skipping two leading elements, five INTEGERs are
 * read in a fixed order into prime, generator, subgroupOrder, publicValue and privateValue, each
 * as an unsigned value. A read failure is reported as a wrong password, and buildKeys then
 * validates the values and builds the keys.
 */
package ObriLix;

import java.math.BigInteger;

class DsaPrivateKeyDecoder extends DsaKeyBase {

  public DsaPrivateKeyDecoder(byte[] keyData, String providerName) {
    super();
    DerReader reader = new DerReader(keyData);
    try {
      reader.skipElement();
      reader.skipElement();
      prime = new BigInteger(1, reader.readIntegerBytes());
      generator = new BigInteger(1, reader.readIntegerBytes());
      subgroupOrder = new BigInteger(1, reader.readIntegerBytes());
      publicValue = new BigInteger(1, reader.readIntegerBytes());
      privateValue = new BigInteger(1, reader.readIntegerBytes());
    } catch (Exception e) {
      throw new ObriLixException(280,
          "Error decoding key: password was incorrect.");
    }
    buildKeys(providerName);
  }
}
