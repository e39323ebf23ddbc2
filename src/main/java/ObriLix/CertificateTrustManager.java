/*
 * Accepts a TLS server chain when the owner allows any server certificate, or when a chain
 * certificate shares the public key of the owner's trusted certificate; the owner is told the
 * outcome before any rejection.
 */
package ObriLix;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class CertificateTrustManager implements X509TrustManager {
	private final FirewallClient owner;

	CertificateTrustManager(FirewallClient owner) {
		this.owner = owner;
	}

	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	public void checkClientTrusted(X509Certificate[] certArray, String authType) {
		//not used
	}

	public void checkServerTrusted(X509Certificate[] certArray, String authType)
			throws CertificateException {
		// A one-element array, so a value onRecordData writes into it decides the final check.
		boolean[] accepted = new boolean[1];
		accepted[0] = owner.isAcceptAnyServerCert();
		CertificateStore2 certObject = new CertificateStore2();
		certObject.setCertificate(certArray[0]);

		if (!accepted[0]) {
			CertificateStore2 user_anchor = owner.getTrustedCerts();

			if (user_anchor != null) {
				PublicKey user_public_key = user_anchor.getPublicKey();

				for (int i = 0; i < certArray.length; i++) {
					certObject.setCertificate(certArray[i]);
					PublicKey cert_public_key = certObject.getPublicKey();
					// Matches by public key alone, and the first hit wins.
					if (user_public_key.equals(cert_public_key)) {
						accepted[0] = true;
						break;
					}//if
				}//for
			}//if
		}//if

		// The failed search left certObject on the last chain entry, so the leaf is reported
		// instead.
		if (!accepted[0]) {
			certObject.setCertificate(certArray[0]);
		}//if

		owner.onRecordData(certObject.getCertBytes(),
				certObject.getSubject(),
				certObject.getIssuer(),
				"",
				accepted);

		if (!accepted[0])
			throw new CertificateException("SSL server certificate rejected.");
	}
}
