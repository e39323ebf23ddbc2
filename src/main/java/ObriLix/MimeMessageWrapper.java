/*
 * Wraps one certificate store, built from text or bytes, and exposes its encoded certificate,
 * public key, and MD5 and SHA-1 thumbprints. Each setCertificate call replaces the whole store,
 * and store errors are rethrown as SslWrapperException.
 */
package ObriLix;

/**
 * Holds one certificate store that loads the supplied data and exposes the parsed values.
 */

public class MimeMessageWrapper implements StoreMarker {

    private CertificateStore2 cert = null;

    private MimeListener listener = null;

    // Constructors.

    /**
     * Class constructor.
     */
    public MimeMessageWrapper() {
        this(null);
    }

    /**
     * Class constructor, attaches listener.
     */
    public MimeMessageWrapper(MimeListener aListener) {

        listener = aListener;
        cert = new CertificateStore2();

    }


    public void setCertificate(String value) {

        try {
            cert = new CertificateStore2(value);
        }
        catch(ObriLixException ex) {
            throw new SslWrapperException(ex);
        }
    }

    public void setCertificate(byte[] value) throws CloneNotSupportedException {
        try {
            // The byte array is cloned before parsing, so later changes by the caller do not reach
            // the store; null is passed through.
            cert = new CertificateStore2(value != null ? value.clone() : null);
        }
        catch(ObriLixException ex) {
            throw new SslWrapperException(ex);
        }
    }

    public byte[] getCertificatePem() {
        return cert.getCertBytes();
    }

    public String getPublicKeyPem() {
        return cert.getEncodedKey();
    }

    /**
     * TrustChecker compares these thumbprint strings, ignoring case, with the configured trust
     * value.
     */
    public String getMd5Thumbprint() {
        return cert.getMd5Thumbprint();
    }

    public String getSha1Thumbprint() {
        return cert.getSha1Thumbprint();
    }

}
