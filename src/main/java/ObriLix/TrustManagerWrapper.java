package ObriLix;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that runs the platform's default chain validation first and then lets the owner
 * decide about the certificate: accept[0] starts as the platform's verdict, and the owner may turn
 * it on (for example for a trusted or any server certificate).
 */
class TrustManagerWrapper implements X509TrustManager {

  private final SslProvider owner;
  private final X509TrustManager platformDefault;

  TrustManagerWrapper(SslProvider owner, X509TrustManager platformDefault) {
    this.owner = owner;
    this.platformDefault = platformDefault;
  }

  public X509Certificate[] getAcceptedIssuers() {
    return platformDefault.getAcceptedIssuers();
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    boolean[] accept = new boolean[1];
    String status = "";
    try {
      platformDefault.checkClientTrusted(chain, authType);
      accept[0] = true;
    } catch (CertificateException e) {
      status = CodecUtil.nullToEmpty(e.getMessage());
    }
    CertificateStore2 certificate = new CertificateStore2();
    certificate.setCertificate(chain[0]);
    owner.onOutput(certificate.getCertBytes(), certificate.getSubject(), certificate.getIssuer(), status, accept);
    if (!accept[0])
      throw new CertificateException("SSL client certificate rejected.");
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    boolean[] accept = new boolean[1];
    String status = "";
    try {
      platformDefault.checkServerTrusted(chain, authType);
      accept[0] = true;
    } catch (CertificateException e) {
      status = CodecUtil.nullToEmpty(e.getMessage());
    }
    CertificateStore2 certificate = new CertificateStore2();
    certificate.setCertificate(chain[0]);
    owner.onInput(certificate.getCertBytes(), certificate.getSubject(), certificate.getIssuer(), status, accept);
    if (!accept[0])
      throw new CertificateException("SSL server certificate rejected.");
  }
}
