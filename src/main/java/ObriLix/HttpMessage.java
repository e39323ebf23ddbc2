/*
 * Holds one certificate's details as plain fields, with setters that store their argument and
 * getters for only some of them. The string setters and setData replace null with an empty string
 * or an empty array, so those fields keep a non-null value once set. The validity, serial,
 * version, key length and extension fields can be set here but have no getter in this class.
 */
package ObriLix;

import java.util.Vector;

/**
 * Details of one certificate as a store back end found them (see KeyStoreCertStore.buildInfo for
 * what goes where). Strings start empty and the data starts as an empty array.
 */
public class HttpMessage
{
    private byte[] data = PlatformConstants.EMPTY_BYTE_ARRAY;
    private String keyAlias = "";
    private String subject = "";
    private String issuer = "";
    private String publicKeyAlgorithm = "";
    private String signatureAlgorithm = "";
    private String md5Thumbprint = "";
    private String sha1Thumbprint = "";
    private String notBefore = "";
    private String notAfter = "";
    private String expiryDate = "";
    private String serialNumber = "";
    private String version = "";
    /**
     * Starts at 0, and setKeyLength stores any int as given, with no range check.
     */
    private int keyLength = 0;
    /**
     * Starts as an empty Vector, but setExtensions stores its argument as given, null included,
     * unlike the other setters.
     */
    private Vector extensions = new Vector();

    public HttpMessage()
    {
    }

    public byte[] getData()
    {
        // Returns the stored array itself, so a caller who changes its bytes changes this object's
        // data too.
        return data;
    }

    public void setData(byte[] value)
    {
        // Stores the caller's array by reference, so later changes to it show through getData.
        data = value == null ? PlatformConstants.EMPTY_BYTE_ARRAY : value;
    }

    public String getKeyAlias()
    {
        return keyAlias;
    }

    public void setKeyAlias(String value)
    {
        keyAlias = value == null ? "" : value;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String value)
    {
        subject = value == null ? "" : value;
    }

    public String getIssuer()
    {
        return issuer;
    }

    public void setIssuer(String value)
    {
        issuer = value == null ? "" : value;
    }

    public String getPublicKeyAlgorithm()
    {
        return publicKeyAlgorithm;
    }

    public void setPublicKeyAlgorithm(String value)
    {
        publicKeyAlgorithm = value == null ? "" : value;
    }

    public String getSignatureAlgorithm()
    {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String value)
    {
        signatureAlgorithm = value == null ? "" : value;
    }

    public String getMd5Thumbprint()
    {
        return md5Thumbprint;
    }

    public void setMd5Thumbprint(String value)
    {
        md5Thumbprint = value == null ? "" : value;
    }

    public String getSha1Thumbprint()
    {
        return sha1Thumbprint;
    }

    public void setSha1Thumbprint(String value)
    {
        sha1Thumbprint = value == null ? "" : value;
    }

    /**
     * No getter for this field is defined in this class.
     */
    public void setNotBefore(String value)
    {
        notBefore = value == null ? "" : value;
    }

    public void setNotAfter(String value)
    {
        notAfter = value == null ? "" : value;
    }

    public void setExpiryDate(String value)
    {
        expiryDate = value == null ? "" : value;
    }

    public void setSerialNumber(String value)
    {
        serialNumber = value == null ? "" : value;
    }

    public void setVersion(String value)
    {
        version = value == null ? "" : value;
    }

    public void setKeyLength(int value)
    {
        keyLength = value;
    }

    public void setExtensions(Vector value)
    {
        extensions = value;
    }
}
