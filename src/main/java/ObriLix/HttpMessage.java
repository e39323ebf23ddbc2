package ObriLix;

import java.util.Vector;

/**
 * Details of one certificate as a store back end found them (see KeyStoreCertStore.buildInfo for
 * what goes where). Strings start empty and the data starts as an empty array.
 */
public class HttpMessage
{
    private byte[] data = PlatformConstants.EMPTY_BYTE_ARRAY;
    private String nonce = "";
    private String opaque = "";
    private String version = "";
    private String realm = "";
    private String qop = "";
    private String cnonce = "";
    private String uri = "";
    private String header = "";
    private String location = "";
    private String expiryDate = "";
    private String algorithm = "";
    private String body = "";
    private int status = 0;
    private Vector entries = new Vector();

    public HttpMessage()
    {
    }

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] value)
    {
        data = value == null ? PlatformConstants.EMPTY_BYTE_ARRAY : value;
    }

    public String getNonce()
    {
        return nonce;
    }

    public void setNonce(String value)
    {
        nonce = value == null ? "" : value;
    }

    public String getOpaque()
    {
        return opaque;
    }

    public void setOpaque(String value)
    {
        opaque = value == null ? "" : value;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String value)
    {
        version = value == null ? "" : value;
    }

    public String getRealm()
    {
        return realm;
    }

    public void setRealm(String value)
    {
        realm = value == null ? "" : value;
    }

    public String getQop()
    {
        return qop;
    }

    public void setQop(String value)
    {
        qop = value == null ? "" : value;
    }

    public String getCnonce()
    {
        return cnonce;
    }

    public void setCnonce(String value)
    {
        cnonce = value == null ? "" : value;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String value)
    {
        uri = value == null ? "" : value;
    }

    public void setHeader(String value)
    {
        header = value == null ? "" : value;
    }

    public void setLocation(String value)
    {
        location = value == null ? "" : value;
    }

    public void setExpiryDate(String value)
    {
        expiryDate = value == null ? "" : value;
    }

    public void setAlgorithm(String value)
    {
        algorithm = value == null ? "" : value;
    }

    public void setBody(String value)
    {
        body = value == null ? "" : value;
    }

    public void setStatus(int value)
    {
        status = value;
    }

    public void setEntries(Vector value)
    {
        entries = value;
    }
}
