/*
 * Wraps one certificate entry held by a key store backend. Loading picks the backend from the
 * store type, passes it the store bytes and password, and keeps the entry matched by the subject
 * filter and certificate bytes. Most getters read fields of that entry or ask the backend using
 * the entry's key alias, and return empty or null values when there is no backend or no entry.
 * setCertificate adds a single X509 certificate, creating a key store backend first if none
 * exists. The no-argument constructor leaves an empty store, and the other constructors load at
 * once.
 */
package ObriLix;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Wrapper around key-store implementations; delegates operations depending on store type.
 */
public class CertificateStore2 extends AbstractToken
{
    /**
     * Key usage bit masks, paired by position with usageNames; e.g. 0x80 is Digital Signatures and
     * 0x04 is Certificate Signing.
     */
    protected static final int[] usageBits = {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
    protected static final String[] usageNames = {"Digital Signatures", "Key Authentication", "Key Encryption", "Data Encryption", "Key Agreement", "Certificate Signing", "Key Signing", "Encryption Only"};
    private byte[] certBytes;
    private byte[] storeData;
    private String keyPassword;
    private String subjectFilter;
    private String storePassword;
    private int index;
    private int storeType;
    private HttpMessage entry;
    private Vector usageList;
    private KeyStoreBackend backend;
    private boolean emptyStore;
    private boolean loaded;

    public CertificateStore2()
    {
        certBytes = PlatformConstants.EMPTY_BYTE_ARRAY;
        // Holds the bytes of "MY" until load replaces the store data.
        storeData = CodecUtil.toBytes("MY");
        keyPassword = "";
        storePassword = "";
        subjectFilter = "";
        index = -1;
        storeType = 0;
        entry = null;
        usageList = null;
        backend = null;
        emptyStore = false;
        loaded = false;
        // emptyStore ends up true here; the loading constructor sets it back to false before it
        // calls load.
        emptyStore = true;
        // entry starts as a blank HttpMessage rather than null, so the getters that dereference it
        // without a null check still have an object before any load.
        entry = new HttpMessage();
    }

    public CertificateStore2(int storeTypeValue, byte[] data, String password, String subject, byte[] certificate)
    {
        this();
        emptyStore = false;
        load(storeTypeValue, data, password, subject, certificate);
    }

    public CertificateStore2(int storeTypeValue, byte[] data, String password, String subject)
    {
        this(storeTypeValue, data, password, subject, PlatformConstants.EMPTY_BYTE_ARRAY);
    }

    public CertificateStore2(byte[] data)
    {
        // A raw byte array is loaded as store type 9, with an empty password, subject filter "*"
        // and no certificate bytes.
        this(9, data, "", "*", PlatformConstants.EMPTY_BYTE_ARRAY);
    }

    public CertificateStore2(String pem)
    {
        // A PEM string is turned into bytes and loaded as store type 8.
        this(8, CodecUtil.toBytes(pem), "", "*", PlatformConstants.EMPTY_BYTE_ARRAY);
    }

    /**
     * Types 11 and 12 use the PKCS backend. Types 4 and 5, and all types when platform security is
     * on, use the key store backend. Otherwise 6 and above, and 2 and 3, use Pkcs12Store, and any
     * other type throws error 271.
     */
    private void load(int storeTypeValue, byte[] data, String password, String subject, byte[] certificate)
    {
        storeType = storeTypeValue;
        storeData = CodecUtil.copyBytes(data);
        storePassword = password;
        subjectFilter = subject;
        certBytes = CodecUtil.copyBytes(certificate);
        // The key password is taken from the store password, so getPrivateKey unlocks the key with
        // that same password.
        keyPassword = password;
        // Types 11 and 12 are settled here, before the platform security flag is checked.
        if(storeTypeValue == 11 || storeTypeValue == 12)
        {
            backend = new PkcsCertificateStore();
        }
        else if(!CryptoProvider.usePlatformSecurity && storeTypeValue != 5 && storeTypeValue != 4)
        {
            if(storeTypeValue >= 6)
            {
                backend = new Pkcs12Store();
                // For a type of 6 or more other than 6 and 8 (for example the type 9 used by the
                // byte array constructor), non-empty store data also becomes certBytes.
                if(data.length > 0 && storeTypeValue != 6 && storeTypeValue != 8)
                {
                    certBytes = CodecUtil.copyBytes(data);
                }
            }
            else if(storeTypeValue == 3 || storeTypeValue == 2)
            {
                backend = new Pkcs12Store();
            }
            else
            {
                throw new ObriLixException(271, "Store type not supported.");
            }
        }
        else
        {
            backend = new KeyStoreCertStore();
        }
        // The backend receives the type, data and password first; loadEntry then supplies the
        // entry that the getters read.
        backend.storeEntry(storeTypeValue, data, password);
        entry = backend.loadEntry(subject, certificate);
        loaded = true;
    }

    public Certificate[] getChain()
    {
        if(backend == null)
        {
            return null;
        }
        return backend.getCertificateChain(entry.getKeyAlias());
    }

    public byte[] getCertBytes()
    {
        // certBytes is filled from the entry's encoding only while it is empty. Type 10 keeps the
        // binary form, and every other type wraps it as PEM with the CERTIFICATE label. An empty
        // encoding leaves certBytes empty, so a later call tries again.
        if(certBytes == null || certBytes.length == 0)
        {
            byte[] binary = getEncoded();
            if(storeType == 10)
            {
                certBytes = binary;
            }
            else if(binary.length > 0)
            {
                certBytes = CodecUtil.encodePem(binary, "CERTIFICATE");
            }
        }
        return certBytes;
    }

    public byte[] getEncoded()
    {
        return entry == null ? PlatformConstants.EMPTY_BYTE_ARRAY : entry.getData();
    }

    public String getSubject()
    {
        return entry == null ? subjectFilter : entry.getSubject();
    }

    public String getIssuer()
    {
        return entry == null ? "" : entry.getIssuer();
    }

    public String getCertificateAlias()
    {
        return backend == null ? "" : backend.getCertificateAlias(entry.getKeyAlias());
    }

    public String getEncodedKey()
    {
        // getEncodedKey and getPublicKey pass the subject filter and certBytes to the backend, not
        // the entry's key alias.
        return backend == null ? "" : backend.encodeKey(subjectFilter, certBytes);
    }

    public String getPublicKeyAlgorithm()
    {
        return entry == null ? "" : entry.getPublicKeyAlgorithm();
    }

    public String getSignatureAlgorithm()
    {
        return entry == null ? "" : entry.getSignatureAlgorithm();
    }

    /**
     * Unlike the getters above, this one and getSha1Thumbprint have no null check on entry.
     */
    public String getMd5Thumbprint()
    {
        return entry.getMd5Thumbprint();
    }

    public String getSha1Thumbprint()
    {
        return entry.getSha1Thumbprint();
    }

    public PrivateKey getPrivateKey()
    {
        return backend == null ? null : backend.getPrivateKey(entry.getKeyAlias(), keyPassword);
    }

    public PublicKey getPublicKey()
    {
        return backend == null ? null : backend.getPublicKey(subjectFilter, certBytes);
    }

    public void setCertificate(X509Certificate certificate)
    {
        if(backend == null)
        {
            backend = new KeyStoreCertStore();
        }
        backend.addCertificate(certificate);
        // After the certificate is added, the entry is looked up again by the certificate's
        // subject DN name with no certificate bytes, and it replaces the current entry.
        HttpMessage result = backend.loadEntry(certificate.getSubjectDN().getName(), PlatformConstants.EMPTY_BYTE_ARRAY);
        entry = result;
    }

    public Object clone()
    {
        return super.clone();
    }
}
