package ObriLix;

import java.security.KeyStore;
import java.security.MessageDigest;

/**
 * Helpers shared by the certificate store back ends.
 */
class CertificateStore
{
    /**
     * An empty key store of the format of a store type: 2 and 3 are PFX (PKCS#12), 4 and 5 are JKS.
     * An empty provider name means the default provider.
     */
    static KeyStore openKeyStore(int type, String provider) throws Exception
    {
        String format = (type == 4 || type == 5) ? "JKS" : "PKCS12";
        if(provider == null || provider.length() == 0)
        {
            return KeyStore.getInstance(format);
        }
        return KeyStore.getInstance(format, provider);
    }

    /**
     * Thumbprint of data with the digest algorithm named ("MD5", "SHA1"), as hex digits.
     */
    static String thumbprint(String algorithm, byte[] data)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            return CodecUtil.toHex(digest.digest(data == null ? PlatformConstants.EMPTY_BYTE_ARRAY : data), "");
        }
        catch(Exception ex)
        {
            throw new ObriLixException(ex);
        }
    }
}
