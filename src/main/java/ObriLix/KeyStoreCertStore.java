/*
 * Serves certificates, chains, private keys and public keys from a JDK KeyStore for store types 2
 * to 5, and hands types 6 and above to the Pkcs12Store superclass. storeEntry must run first: it
 * loads the KeyStore from a file path or from raw bytes and records the type, data and password
 * that later lookups read. loadEntry finds a certificate by subject filter or encoded bytes and
 * turns it into an HttpMessage, remembering it as the current certificate that getPublicKey
 * returns. clear and setRefresh(true) drop the loaded store and the current certificate.
 */
package ObriLix;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class KeyStoreCertStore extends Pkcs12Store implements KeyStoreBackend {

  /**
   * Stays null until storeEntry loads successfully. While it is null, findCertificate returns
   * currentCertificate and the key and chain lookups return null.
   */
  private KeyStore keyStore = null;
  /**
   * Set by addCertificate and by every buildInfo call, including to null when no certificate was
   * found.
   */
  private X509Certificate currentCertificate = null;
  protected String storeAlias = "";
  /**
   * Passed, with the type and password, into every CertificateStore2 built by getCertificates.
   */
  private byte[] storeData = CryptoProvider.EMPTY_BYTES;
  private Vector cache = new Vector();

  /**
   * A true flag drops the loaded KeyStore and the current certificate before the superclass
   * handles the refresh.
   */
  public void setRefresh(boolean reset) {
    if (reset) {
      clear();
    }
    super.setRefresh(reset);
  }

  public void addCertificate(X509Certificate certificate) {
    currentCertificate = certificate;
  }

  public CertificateStore2[] getCertificates(String keyAlias) {
    if (storeType >= 6) {
      return super.getCertificates(keyAlias);
    }

    // One CertificateStore2 is built per X.509 certificate in the chain, each pointing at the same
    // store and selecting its certificate by that certificate's subject name. A null chain gives
    // an empty array.
    Vector result = new Vector();
    Certificate[] chain = getCertificateChain(keyAlias);
    for (int i = 0; chain != null && i < chain.length; i++) {
      if (chain[i] instanceof X509Certificate) {
        result.add(new CertificateStore2(storeType, storeData, password, ((X509Certificate) chain[i]).getSubjectDN()
            .getName()));
      }
    }
    return (CertificateStore2[]) result.toArray(new CertificateStore2[0]);
  }

  public void storeEntry(int type, byte[] data, String password) {
    if (type >= 6) {
      super.storeEntry(type, data, password);
      return;
    }

    // Clearing first means a failed open leaves no KeyStore loaded, although storeType and
    // storeData keep their earlier values.
    clear();

    // Types 0 and 1, and negative types, are rejected with error 702.
    if (type < 2)
      throw new ObriLixException(702, "Functionality not available: cannot open certificate store type \"" + type
          + "\" in Java.");

    InputStream source = null;

    // Open file.
    switch (type) {
      // Types 2 and 4 treat data as a file path decoded to a string, while types 3 and 5 read the
      // bytes themselves.
      case 2:
      case 4:
        try {
          source = new FileInputStream(CodecUtil.newString(data));
        }
        catch (Exception ex) {
          throw new ObriLixException(271, "Cannot open certificate store: "
              + ObriLixException.messageOf(ex));
        }
        break;
      case 3:
      case 5:
        source = new ByteArrayInputStream(data);
        break;
      default:
        break;
    }

    // Read certificate store.
    try {
      keyStore = CertificateStore.openKeyStore(type, this.providerName);
      // A null or empty password is passed to load as null, and types 2 and 3 refuse such a
      // password outright.
      char[] passwordData = null;
      if (password != null && password.length() > 0) {
        passwordData = password.toCharArray();
      }
      else if (type == 2 || type == 3) {
        throw new ObriLixException(271, "Cannot open PFX files using empty passwords: "
            + "this functionality is unavailable when using JDK-provided keystores.");
      }
      keyStore.load(source, passwordData);
    }
    catch (Exception ex) {
      // Every failure here, including the empty-password error just above, is rethrown as error
      // 271 carrying the original message.
      throw new ObriLixException(271, "Cannot open certificate store: "
          + ObriLixException.messageOf(ex));
    }
    finally {
      // Close file.
      try {
        // The stream is closed whether loading succeeded or failed, and close errors are ignored.
        if (source != null)
          source.close();
      }
      catch (IOException ioe) {
      }
    }
    // Type, data and password are recorded only after a successful load.
    this.storeType = type;
    this.storeData = data;
    this.password = password;
    this.providerName = providerName;
  }

  public HttpMessage loadEntry(String subjectFilter, byte[] certificate) {
    // The filter and a copy of the bytes are stored before dispatch, on both the superclass path
    // and the KeyStore path.
    this.subjectFilter = subjectFilter;
    this.storedBytes = CodecUtil.copyBytes(certificate);
    return ((storeType >= 6) ? super.loadEntry(subjectFilter, certificate) : buildInfo(findCertificate(subjectFilter,
        certificate)));
  }

  /**
   * Returns the first alias, in the KeyStore's enumeration order, whose certificate matches. An
   * open store with no match throws error 272 rather than returning null.
   */
  public X509Certificate findCertificate(String subjectFilter, byte[] certificate) {
    // Keystore is not opened: the certificate given to addCertificate is the one in use.
    if (keyStore == null) {
      return currentCertificate;
    }

    // With neither a subject filter nor certificate bytes, there is nothing to match, so null is returned.
    if ((subjectFilter == null || subjectFilter.length() == 0) && (certificate == null || certificate.length == 0)) {
      return null;
    }

    // Convert the filter to lowercase for non-case sensitive comparison.
    if (subjectFilter != null) {
      subjectFilter = subjectFilter.toLowerCase();
    }

    // Find an entry with a matching subject.
    try {
      for (Enumeration keys = keyStore.aliases(); keys.hasMoreElements();) {
        String alias = (String) keys.nextElement();
        // Aliases that are neither key entries nor certificate entries, and certificates that are
        // not X.509, are skipped.
        if (!keyStore.isKeyEntry(alias) && !keyStore.isCertificateEntry(alias)) {
          continue;
        }

        // Obtain certificate for each alias.
        Certificate cert = keyStore.getCertificate(alias);
        if (cert == null || !(cert instanceof X509Certificate)) {
          continue;
        }
        X509Certificate x509Cert = (X509Certificate) cert;

        // Use ID for finding active certificate.
        if (subjectFilter != null && subjectFilter.length() > 0) {
          // "*" matches the first usable entry. Any other filter is a case-insensitive substring
          // test on the subject DN, not the key store alias.
          if (subjectFilter.equals("*"))
            return x509Cert;
          String subjectName = x509Cert.getSubjectDN().toString().toLowerCase();
          if (subjectName.indexOf(subjectFilter) >= 0)
            return x509Cert;
        }

        // Use certficate bytes for finding active certificate.
        if (CodecUtil.certificateEquals(x509Cert.getEncoded(), certificate)) {
          return x509Cert;
        }

        // Use whole certificate bytes for finding active certificate.
        if (ByteBuilder3.contentEquals(x509Cert.getEncoded(), certificate)) {
          return x509Cert;
        }
      }
    }
    catch (Exception ex) {
      // Any exception inside the loop, such as an encoding failure, is reported as error 272 with
      // its message.
      throw new ObriLixException(272, "Cannot find specified certificate: " + ObriLixException.messageOf(ex));
    }

    throw new ObriLixException(272, "Cannot find specified certificate.");
  }

  private HttpMessage buildInfo(X509Certificate cert) {

    // Stored before the null check, so a failed lookup also clears the certificate that
    // getPublicKey uses.
    this.currentCertificate = cert;

    HttpMessage certInfo = new HttpMessage();
    // A null certificate yields an HttpMessage with no fields set.
    if (cert == null)
      return certInfo;

    // Encode data.
    byte[] certData = CryptoProvider.EMPTY_BYTES;
    try {
      // If encoding fails, the empty array stays and both thumbprints are computed over zero
      // bytes.
      certData = cert.getEncoded();
    }
    catch (Exception ignored) {
    }
    certInfo.setData(certData);
    certInfo.setMd5Thumbprint(CertificateStore.thumbprint("MD5", certData));
    certInfo.setSha1Thumbprint(CertificateStore.thumbprint("SHA1", certData));

    // Set boundaries.
    certInfo.setNotBefore(HttpDate.formatWithPattern(cert.getNotBefore(), "dd-MMM-yyyy HH:mm:ss"));
    certInfo.setNotAfter(HttpDate.formatWithPattern(cert.getNotAfter(), "dd-MMM-yyyy HH:mm:ss"));

    // Set extensions.
    Vector extensions = new Vector();
    // Critical extensions are listed before non-critical ones. Each value is the DER-encoded
    // extension value returned by getExtensionValue.
    Set oids = cert.getCriticalExtensionOIDs();
    String oid = null;
    if (oids != null) {
      for (Iterator i = oids.iterator(); i.hasNext();) {
        oid = (String) i.next();
        extensions.add(new NamedData(oid, cert.getExtensionValue(oid)));
      }
    }
    oids = cert.getNonCriticalExtensionOIDs();
    if (oids != null) {
      for (Iterator i = oids.iterator(); i.hasNext();) {
        oid = (String) i.next();
        extensions.add(new NamedData(oid, cert.getExtensionValue(oid)));
      }
    }
    certInfo.setExtensions(extensions);

    // Set issuer name.
    certInfo.setIssuer(cert.getIssuerDN().toString());

    // Set value of alias.
    try {
      // A failed alias lookup is ignored and leaves the alias unset.
      if (keyStore != null) {
        certInfo.setKeyAlias(keyStore.getCertificateAlias(cert));
      }
    }
    catch (Exception ignored) {
    }

    // Set algorithm name.
    byte[] key = CryptoProvider.EMPTY_BYTES;
    PublicKey publicKey = cert.getPublicKey();
    if (publicKey != null) {
      key = publicKey.getEncoded();
    }
    certInfo.setPublicKeyAlgorithm((publicKey == null) ? "" : publicKey.getAlgorithm());

    // Set key length.
    PublicKey pk = cert.getPublicKey();
    // For DSA, the length is that of the public value Y, not of the group modulus, so it can come
    // out shorter than the nominal key size. Other key types report 0.
    if (pk instanceof RSAPublicKey) {
      certInfo.setKeyLength(((RSAPublicKey) pk).getModulus().bitLength());
    }
    else if (pk instanceof DSAPublicKey) {
      certInfo.setKeyLength(((DSAPublicKey) pk).getY().bitLength());
    }
    else {
      certInfo.setKeyLength(0);
    }

    // Set serial number.
    certInfo.setSerialNumber(cert.getSerialNumber().toString(16));

    // Set signature algorithm.
    certInfo.setSignatureAlgorithm(cert.getSigAlgName());

    // Set subject name.
    certInfo.setSubject(cert.getSubjectDN().toString());

    // Set version.
    certInfo.setVersion(Integer.toString(cert.getVersion()));

    return certInfo;
  }

  public String encodeKey(String subjectFilter, byte[] certificate) {
    if (storeType >= 6) {
      return super.encodeKey(subjectFilter, certificate);
    }

    // Find specified certificate in list.
    X509Certificate cert = findCertificate(subjectFilter, certificate);

    // Obtain public key data.
    byte[] keyData = CryptoProvider.EMPTY_BYTES;
    PublicKey pk = null;
    if (cert != null) {
      pk = cert.getPublicKey();
    }
    if (pk != null) {
      keyData = pk.getEncoded();
    }

    // Obtain key algorithm.
    String algorithmName = (pk == null) ? "" : pk.getAlgorithm();

    // Wrap the key data according to its algorithm.
    if (algorithmName.equals("RSA")) {
      keyData = CodecUtil.encodePem(keyData, "RSA PUBLIC KEY");
    }
    else if (algorithmName.equals("DSA")) {
      keyData = CodecUtil.encodePem(keyData, "DSA PUBLIC KEY");
    }

    // Binary to string.
    return CodecUtil.newString(keyData);
  }

  public String getCertificateAlias(String keyAlias) {
    if (storeType >= 6) {
      return super.getCertificateAlias(keyAlias);
    }

    try {
      if (keyStore != null) {
        // Returns the alias stored for the certificate of that entry.
        // Returns null if no store is open or the lookup fails.
        return keyStore.getCertificateAlias(keyStore.getCertificate(keyAlias));
      }
    }
    catch (Exception ignored) {
    }
    return null;
  }

  /**
   * A null or empty password becomes an empty char array here, unlike storeEntry, which passes
   * null. A null alias, a non-key entry, a wrong password, or no open store (whose null KeyStore
   * throws and is caught) all give null.
   */
  public PrivateKey getPrivateKey(String keyAlias, String password) {
    if (storeType >= 6) {
      return super.getPrivateKey(keyAlias, password);
    }

    try {
      if (keyAlias != null) {
        if (keyStore.isKeyEntry(keyAlias)) {
          char[] passwordArray = CryptoProvider.EMPTY_CHARS;
          if (password != null && password.length() > 0) {
            passwordArray = password.toCharArray();
          }
          return (PrivateKey) keyStore.getKey(keyAlias, passwordArray);
        }
      }
    }
    catch (Exception ignored) {
    }
    return null;
  }

  public Certificate[] getCertificateChain(String keyAlias) {
    if (storeType >= 6) {
      return super.getCertificateChain(keyAlias);
    }

    // With no store open, the null KeyStore throws inside the try, so null is returned.
    try {
      return keyStore.getCertificateChain(keyAlias);
    }
    catch (Exception ignored) {
    }
    return null;
  }
  
  /**
   * Only the loaded store, the current certificate and the alias are dropped. storeType, storeData
   * and password keep their values.
   */
  public void clear() {
    keyStore = null;
    currentCertificate = null;
    storeAlias = "";
  }

  /**
   * Below type 6, the key of the certificate last found by loadEntry.
   */
  public PublicKey getPublicKey(String subjectFilter, byte[] certificate) {
    if (storeType >= 6) {
      return super.getPublicKey(subjectFilter, certificate);
    }
    return currentCertificate == null ? null : currentCertificate.getPublicKey();
  }

}
