/*
 * Lets the JSSE key-selection machinery use the single local credential held by an SslProvider.
 * Alias choice compares the credential's signature algorithm with the requested key types while
 * holding the provider's sync lock. The chain and private-key lookups then read that same
 * credential and ignore the alias argument. Failures go to the provider's error reporting instead
 * of being thrown.
 */
package ObriLix;

import javax.net.ssl.X509KeyManager;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

class KeyManagerAdapter
        implements X509KeyManager {
    private final SslProvider owner;

    /****
     * Construct the KeyManager to bind up our internal interfaces with the SSL key request system.
     */
    KeyManagerAdapter(SslProvider owner) {
        this.owner = owner;
    }


    public java.lang.String chooseClientAlias(java.lang.String[] keyTypes, java.security.Principal[] issuers, java.net.Socket socket) {
        synchronized (owner.syncLock) {
            // The first key type that matches decides: it matches when the credential's signature
            // algorithm ends with it, so a value such as "SHA256withRSA" matches key type "RSA". A
            // null keyTypes array yields null.
            for (int i = 0; keyTypes != null && i < keyTypes.length; i++) {
                if (owner.localCredential != null && owner.localCredential.getSignatureAlgorithm().endsWith(keyTypes[i])) {
                    return owner.localCredential.getCertificateAlias();
                }
            }
        }

        return null;

    }


    public java.lang.String chooseServerAlias(java.lang.String keyType, java.security.Principal[] issuers, java.net.Socket socket) {
        synchronized (owner.syncLock) {
            if (owner.localCredential != null && owner.localCredential.getSignatureAlgorithm().endsWith(keyType)) {
                return owner.localCredential.getCertificateAlias();
            }
        }

        return null;

    }


    public java.security.cert.X509Certificate[] getCertificateChain(java.lang.String alias) {
        Certificate[] certificates = null;
        X509Certificate[] chain = null;

        try {
            certificates = owner.localCredential != null ? owner.localCredential.getChain() : null;

            // Copies each certificate into an X509Certificate array. With no credential or no
            // chain the result is an empty array, while a failed cast or lookup reports the error
            // and returns null.
            chain = new X509Certificate[certificates == null ? 0 : certificates.length];
            for (int i = 0; i < chain.length; i++) {
                chain[i] = (X509Certificate) certificates[i];
            }
        } catch (java.lang.Exception exception) {
            owner.reportError(new ObriLixException(exception));
            chain = null;
        }

        return chain;

    }


    public java.lang.String[] getClientAliases(java.lang.String keyType, java.security.Principal[] issuers) {
        // Returning null gives the caller no alias list; in this class alias selection goes
        // through chooseClientAlias and chooseServerAlias instead.
        return null;

    }


    public java.security.PrivateKey getPrivateKey(java.lang.String alias) {
        PrivateKey key = null;

        try {

            // With no local credential the key is null; a failure while fetching it is reported
            // and null is returned.
            key = owner.localCredential != null ? owner.localCredential.getPrivateKey() : null;

        } catch (java.lang.Exception exception) {
            owner.reportError(new ObriLixException(exception));
        }

        return key;


    }


    public java.lang.String[] getServerAliases(java.lang.String keyType, java.security.Principal[] issuers) {
        return null;

    }
}
