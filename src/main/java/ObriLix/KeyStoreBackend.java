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
     * Alias, password and data roles here depend on each implementation; CertificateStore2 passes
     * entry fields and stored bytes to these methods.
     */
    public Certificate[] getCertificateChain(String alias);
    public HttpMessage loadEntry(String location, byte[] password);
    public String getAlgorithm(String keyAlgorithm);
    public PrivateKey getPrivateKey(String password, String source);
    public String encodeKey(String content, byte[] header);
    public PublicKey getPublicKey(String location, byte[] data);
    public void storeEntry(int nonceIdByteMatching, byte[] qopBytes, String realmString);
    public void addCertificate(X509Certificate cert);
}
