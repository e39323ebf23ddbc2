/*
 * Decodes an RSA private key from BER, either as a bare sequence of key integers or inside a
 * wrapper holding a version, an algorithm identifier and an octet string with that sequence. The
 * eight integers are read as unsigned magnitudes in order: modulus, public exponent, private
 * exponent, both primes, both prime exponents and the CRT coefficient. buildKeys then uses them
 * for the named provider.
 */
package ObriLix;

import java.math.BigInteger;

class RsaPrivateKey extends RsaKeyBase {
    public RsaPrivateKey(byte encoded[], String providerName) {
        BerBuffer reader = new BerBuffer(encoded);
        try {
            reader.trimToLength();
            reader.readInteger();
        }
        catch (Exception ex) {
            throw new ObriLixException(280, "Error decoding key: password was incorrect.");
        }
        // After the version comes either the modulus or, in the wrapped layout, the algorithm
        // identifier sequence.
        byte content[] = reader.readContent();
        // a constructed element here is an algorithm identifier followed by the wrapped key
        if ((reader.getIdentifier() & 0x10) == 16) {
            BerBuffer algorithm = new BerBuffer(content);
            algorithm.readOidString();
            algorithm.readNull();
            content = reader.readContent();
            // Bit 4 matches the OCTET STRING tag 0x04; its contents hold a full key sequence,
            // which is read past its own version.
            if ((reader.getIdentifier() & 4) == 4) {
                reader = new BerBuffer(content);
                reader.trimToLength();
                reader.readInteger();
                content = reader.readContent();
            }
        }
        if ((reader.getIdentifier() & 2) != 2)
            throw new ObriLixException(280, "Unknown ASN.1 format for RSA key.");
        try {
            modulus = new BigInteger(1, content);
            publicExponent = new BigInteger(1, reader.readContent());
            privateExponent = new BigInteger(1, reader.readContent());
            primeP = new BigInteger(1, reader.readContent());
            primeQ = new BigInteger(1, reader.readContent());
            primeExponentP = new BigInteger(1, reader.readContent());
            primeExponentQ = new BigInteger(1, reader.readContent());
            crtCoefficient = new BigInteger(1, reader.readContent());
        }
        catch (Exception ex) {
            throw new ObriLixException(280, "Error decoding key: password was incorrect.");
        }
        buildKeys(providerName);
    }
}
