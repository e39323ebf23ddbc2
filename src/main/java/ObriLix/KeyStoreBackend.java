package ObriLix;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Abstraction over key store implementations.
 */
public interface KeyStoreBackend
{
    /**
     * CertificateStore2 passes entry fields and stored bytes to these methods: a filter on the
     * subject name, the bytes of a certificate to match, a key alias and the store password.
     */
    public Certificate[] getCertificateChain(String alias);
    public HttpMessage loadEntry(String subject, byte[] certificate);
    public String getCertificateAlias(String keyAlias);
    public PrivateKey getPrivateKey(String keyAlias, String password);
    public String encodeKey(String subject, byte[] certificate);
    public PublicKey getPublicKey(String subject, byte[] certificate);
    public void storeEntry(int type, byte[] data, String password);
    public void addCertificate(X509Certificate cert);
}
