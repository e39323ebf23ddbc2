/*
 * Turns a BER-encoded RSA public key into a modulus and public exponent, then calls buildKeys with
 * the provider name. The outer content is read first. An identifier with the 0x10 bit makes the
 * reader skip an OID and a NULL and read the next content. One with both low bits 3 has its first
 * content byte skipped and the rest decoded again. The final identifier must have bit 2 set; its
 * content is the modulus, and the following element is the exponent.
 */
package ObriLix;

import java.math.BigInteger;

/**
 * Reads an RSA key from its ASN.1 encoding.
 */
class EncryptedRsaKeyReader extends RsaKeyBase {
    public EncryptedRsaKeyReader(byte[] keyenc, String providerName)
    {
        BerBuffer decoder = new BerBuffer(keyenc);
        BerBuffer keybuf = null;
        byte[] key;

        try
        {
            decoder.trimToLength();
            key = decoder.readContent();
        }
        catch (Exception e)
        {
            throw new ObriLixException
                            (280,
                                            "Error decoding key: password was incorrect.");
        }

        if((decoder.getIdentifier() & 0x10) == 16)
        {
            // Skip the algorithm identifier
            BerBuffer algoInfo = new BerBuffer(key);
            algoInfo.readOidString();
            algoInfo.readNull();
            key = decoder.readContent();
        }

        if((decoder.getIdentifier() & 3) == 3)
        {
            byte typeCode = key[0];
            decoder = new BerBuffer(CodecUtil.copyOfRange(key, 1, key.length-1));
            decoder.trimToLength();
            key = decoder.readContent();
        }

        if((decoder.getIdentifier() & 2) != 2)
        {
            throw new ObriLixException
                            (280, 
                                            "Unknown ASN.1 format for RSA key.");
        }

        try
        {
            // Signum 1 reads the bytes as unsigned, so a leading 0x80 byte still gives a positive
            // modulus.
            modulus = new BigInteger(1, key);
            publicExponent = new BigInteger(1, decoder.readContent());
        }
        catch (Exception e)
        {
            throw new ObriLixException
                            (280, 
                                            "Error decoding key: password was incorrect.");
        }

        buildKeys(providerName);
    }
}
