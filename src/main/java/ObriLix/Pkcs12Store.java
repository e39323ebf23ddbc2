/*
 * Loads one certificate store into certificateList and answers lookups on it. storeEntry clears
 * the previous state, then either opens a JDK KeyStore from a file path or from bytes and records
 * every X.509 alias, or parses a single certificate and records it under the alias "". loadEntry,
 * encodeKey and getPublicKey select an entry through findEntry. getCertificateAlias and
 * getCertificateChain select one by alias. x509Of turns the stored DER into a JDK certificate and
 * keeps only the last one parsed, so lookups must follow a successful storeEntry or
 * addCertificate.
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
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Base of the certificate store back ends. It keeps the certificates of a store as a list of
 * CertificateEntry. Types 2 to 5 are key stores opened through the JDK KeyStore; types 6 and
 * above hold one certificate given as PEM or DER (or a path to a PEM file). The fields of a found
 * certificate are filled as KeyStoreCertStore.buildInfo fills them.
 */
public class Pkcs12Store implements KeyStoreBackend {

  protected int storeType = 0;
  protected String password = "";
  protected String providerName = "";
  protected String subjectFilter = "";
  protected byte[] storedBytes = CryptoProvider.EMPTY_BYTES;
  /**
   * CertificateEntry objects in the order they were added; both search helpers scan this list
   * front to back.
   */
  protected Vector certificateList = new Vector();
  protected String lastSubject = "";
  protected byte[] lastData = CryptoProvider.EMPTY_BYTES;
  /**
   * Non-null only after a key store of types 2 to 5 loaded without error. getPrivateKey and
   * getCertificateChain ask it before falling back to certificateList.
   */
  private KeyStore keyStore = null;
  private byte[] storeData = CryptoProvider.EMPTY_BYTES;
  /**
   * Identity cache for x509Of: parsedCertificate is the parse of parsedChoice.encoded.
   */
  private CertificateChoice parsedChoice = null;
  private X509Certificate parsedCertificate = null;

  public Pkcs12Store() {
  }

  public void setRefresh(boolean reset) {
    // Only true resets the list, the key store and the last results; storeType, storeData and
    // password stay until the next successful storeEntry.
    if (reset) {
      certificateList = new Vector();
      keyStore = null;
      lastSubject = "";
      lastData = CryptoProvider.EMPTY_BYTES;
    }
  }

  /**
   * Each X.509 member of the alias's chain becomes one CertificateStore2 carrying this store's
   * type, data and password plus that member's subject DN; an unknown alias gives an empty array.
   */
  public CertificateStore2[] getCertificates(String keyAlias) {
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
    // Clearing first means any failure below leaves an empty store, not the previous one.
    setRefresh(true);

    // Types 0 and 1 are refused after the reset, so the old contents are gone even then.
    if (type < 2)
      throw new ObriLixException(702, "Functionality not available: cannot open certificate store type \"" + type
          + "\" in Java.");

    if (data == null) {
      data = CryptoProvider.EMPTY_BYTES;
    }

    if (type <= 5) {
      // Types 2 and 4 treat data as a file path. Types 3 and 5 treat it as the store bytes.
      InputStream source = null;
      try {
        if (type == 2 || type == 4) {
          source = new FileInputStream(CodecUtil.newString(data));
        }
        else {
          source = new ByteArrayInputStream(data);
        }
        keyStore = CertificateStore.openKeyStore(type, providerName);
        // A null password loads with an empty char array.
        keyStore.load(source, (password == null) ? CryptoProvider.EMPTY_CHARS : password.toCharArray());
        // Aliases whose certificate is absent or not X.509 are skipped. For key entries the JDK
        // returns the first certificate of the chain.
        for (Enumeration keys = keyStore.aliases(); keys.hasMoreElements();) {
          String keyAlias = (String) keys.nextElement();
          Certificate cert = keyStore.getCertificate(keyAlias);
          if (cert instanceof X509Certificate) {
            addEntry(keyAlias, cert.getEncoded());
          }
        }
      }
      catch (Exception ex) {
        // Dropping the half-loaded key store keeps getPrivateKey and getCertificateChain from
        // using it.
        keyStore = null;
        throw new ObriLixException(271, "Cannot open certificate store: " + ObriLixException.messageOf(ex));
      }
      finally {
        // The stream is closed on success and failure alike; a close error is ignored.
        try {
          if (source != null)
            source.close();
        }
        catch (IOException ioe) {
        }
      }
    }
    else if (data.length > 0) {
      // One certificate, PEM or DER. Anything else goes through the PEM reader, which also
      // takes a path to a PEM file.
      X509Certificate cert = null;
      try {
        // CertificateFactory accepts DER or PEM text; only if that throws is the PEM reader tried.
        cert = parseCertificate(data);
      }
      catch (Exception notPemOrDer) {
        try {
          cert = parseCertificate(CodecUtil.readPemCertificate(data));
        }
        catch (Exception ex) {
          throw new ObriLixException(271, "Cannot open certificate store: " + ObriLixException.messageOf(ex));
        }
      }
      try {
        // Single-certificate stores use the alias "", which getCertificateAlias("") and
        // entryByAlias(null) find.
        addEntry("", cert.getEncoded());
      }
      catch (Exception ex) {
        throw new ObriLixException(271, "Cannot open certificate store: " + ObriLixException.messageOf(ex));
      }
    }

    // Reached only when nothing above threw. Types above 5 with empty data also end here with an
    // empty list.
    this.storeType = type;
    this.storeData = data;
    this.password = password;
  }

  public HttpMessage loadEntry(String subjectFilter, byte[] certificate) {
    HttpMessage result = new HttpMessage();
    // A match needs at least one entry, so with an empty list found is always null and the empty
    // message is returned.
    CertificateEntry found = findEntry(subjectFilter, certificate);
    if (found == null) {
      // An empty store gives empty details, as a back end with no key store open does.
      if (certificateList.size() == 0)
        return result;
      throw new ObriLixException(272, "Cannot find specified certificate.");
    }

    // Parsed once here; subjectName and the other helpers below reuse the x509Of cache because
    // they pass the same choice.
    X509Certificate cert = x509Of(found.certificate);
    lastSubject = subjectName(found.certificate);
    byte[] encoded = encodedCert(found.certificate);
    result.setData(encoded);
    result.setMd5Thumbprint(CertificateStore.thumbprint("MD5", encoded));
    result.setSha1Thumbprint(CertificateStore.thumbprint("SHA1", encoded));
    result.setNotBefore(notBeforeOf(found.certificate));
    result.setNotAfter(notAfterOf(found.certificate));
    result.setExpiryDate(expiryOf(found.certificate));

    Vector extensions = new Vector();
    // Either set may be null when the certificate has no extensions, and the iterator test skips
    // it. Each value is the DER OCTET STRING the JDK returns for that OID.
    Set[] oids = { cert.getCriticalExtensionOIDs(), cert.getNonCriticalExtensionOIDs() };
    for (int n = 0; n < oids.length; n++) {
      for (Iterator i = (oids[n] == null) ? null : oids[n].iterator(); i != null && i.hasNext();) {
        String oid = (String) i.next();
        extensions.add(new NamedData(oid, cert.getExtensionValue(oid)));
      }
    }
    result.setExtensions(extensions);

    result.setIssuer(issuerOf(found.certificate));
    result.setKeyAlias(found.keyHandle);
    result.setPublicKeyAlgorithm(keyAlgorithmOf(found.certificate));
    result.setKeyLength(keyLengthOf(found.certificate));
    result.setSerialNumber(serialOf(found.certificate));
    result.setSignatureAlgorithm(signatureAlgorithmOf(found.certificate));
    result.setSubject(lastSubject);
    result.setVersion(versionOf(found.certificate));

    // Kept with lastSubject as the details of the latest lookup.
    lastData = result.getData();
    return result;
  }

  /**
   * The public key of the matched certificate: PEM for RSA and DSA, the encoded bytes otherwise.
   */
  public String encodeKey(String subjectFilter, byte[] certificate) {
    CertificateEntry found = findEntry(subjectFilter, certificate);
    // With no match, keyData stays empty and the algorithm is "", so neither PEM branch runs.
    PublicKey pk = (found == null) ? null : x509Of(found.certificate).getPublicKey();
    byte[] keyData = (pk == null) ? CryptoProvider.EMPTY_BYTES : pk.getEncoded();
    String algorithmName = (pk == null) ? "" : pk.getAlgorithm();
    if (algorithmName.equals("RSA")) {
      keyData = CodecUtil.encodePem(keyData, "RSA PUBLIC KEY");
    }
    else if (algorithmName.equals("DSA")) {
      keyData = CodecUtil.encodePem(keyData, "DSA PUBLIC KEY");
    }
    return CodecUtil.newString(keyData);
  }

  /**
   * As in KeyStoreCertStore, the alias of the entry; null if none.
   */
  public String getCertificateAlias(String keyAlias) {
    // A null alias is compared as "".
    CertificateEntry entry = entryByAlias(keyAlias);
    return (entry == null) ? null : entry.keyHandle;
  }

  /**
   * Only key entries of a loaded key store give a key. An empty or null password becomes an empty
   * char array. A wrong password or any other exception gives null.
   */
  public PrivateKey getPrivateKey(String keyAlias, String password) {
    try {
      if (keyStore != null && keyAlias != null && keyStore.isKeyEntry(keyAlias)) {
        char[] passwordArray = CryptoProvider.EMPTY_CHARS;
        if (password != null && password.length() > 0) {
          passwordArray = password.toCharArray();
        }
        return (PrivateKey) keyStore.getKey(keyAlias, passwordArray);
      }
    }
    catch (Exception ignored) {
    }
    return null;
  }

  public Certificate[] getCertificateChain(String keyAlias) {
    try {
      // The chain comes from the key store only for aliases it knows. Otherwise, or on any
      // exception, the list entry gives a one-element chain.
      if (keyStore != null && keyAlias != null && keyStore.getCertificateChain(keyAlias) != null) {
        return keyStore.getCertificateChain(keyAlias);
      }
    }
    catch (Exception ignored) {
    }
    CertificateEntry entry = entryByAlias(keyAlias);
    return (entry == null) ? null : new Certificate[] { x509Of(entry.certificate) };
  }

  public PublicKey getPublicKey(String subjectFilter, byte[] certificate) {
    CertificateEntry found = findEntry(subjectFilter, certificate);
    return (found == null) ? null : x509Of(found.certificate).getPublicKey();
  }

  /**
   * Appends under alias "" without clearing, so it adds to a loaded store.
   */
  public void addCertificate(X509Certificate certificate) {
    try {
      addEntry("", certificate.getEncoded());
    }
    catch (Exception ex) {
      throw new ObriLixException(271, "Cannot add certificate: " + ObriLixException.messageOf(ex));
    }
  }

  // Helpers on one certificate; each gives what buildInfo puts into the same HttpMessage field.

  protected String subjectName(CertificateChoice choice) {
    return x509Of(choice).getSubjectDN().toString();
  }

  protected byte[] encodedCert(CertificateChoice choice) {
    return choice.encoded;
  }

  /**
   * An RSA key with a 2048-bit modulus gives 2048. For DSA the public value y is measured, which
   * can be shorter than p. Other key types give 0.
   */
  protected int keyLengthOf(CertificateChoice choice) {
    PublicKey pk = x509Of(choice).getPublicKey();
    if (pk instanceof RSAPublicKey) {
      return ((RSAPublicKey) pk).getModulus().bitLength();
    }
    else if (pk instanceof DSAPublicKey) {
      return ((DSAPublicKey) pk).getY().bitLength();
    }
    return 0;
  }

  protected String notAfterOf(CertificateChoice choice) {
    return HttpDate.formatWithPattern(x509Of(choice).getNotAfter(), "dd-MMM-yyyy HH:mm:ss");
  }

  protected String notBeforeOf(CertificateChoice choice) {
    return HttpDate.formatWithPattern(x509Of(choice).getNotBefore(), "dd-MMM-yyyy HH:mm:ss");
  }

  protected String expiryOf(CertificateChoice choice) {
    return HttpDate.formatWithPattern(x509Of(choice).getNotAfter(), "dd-MMM-yyyy HH:mm:ss");
  }

  protected String issuerOf(CertificateChoice choice) {
    return x509Of(choice).getIssuerDN().toString();
  }

  protected String keyAlgorithmOf(CertificateChoice choice) {
    PublicKey pk = x509Of(choice).getPublicKey();
    return (pk == null) ? "" : pk.getAlgorithm();
  }

  protected String serialOf(CertificateChoice choice) {
    // Hex without leading zeros: a serial of 255 gives "ff".
    return x509Of(choice).getSerialNumber().toString(16);
  }

  protected String signatureAlgorithmOf(CertificateChoice choice) {
    return x509Of(choice).getSigAlgName();
  }

  protected String versionOf(CertificateChoice choice) {
    // The JDK counts versions from 1, so a v3 certificate gives "3".
    return Integer.toString(x509Of(choice).getVersion());
  }

  /**
   * "*" takes the last certificate, an equal subject name wins, otherwise the first subject that
   * contains the filter; certificate bytes equal to the given ones win over all.
   */
  private CertificateEntry findEntry(String subjectFilter, byte[] certificate) {
    // Each entry is first tested on its name, then on its bytes, and the last test that hits sets
    // found. For example, subjects "CN=Alice" and "CN=Alice Smith" with filter "alice" pick the
    // first by substring. The later substring hit is skipped because found is set. The filter
    // "cn=alice smith" picks the second by equality. An empty filter matches the first entry by
    // substring. A later "*" or equal-name hit replaces an earlier byte match.
    CertificateEntry found = null;
    String filter = (subjectFilter == null) ? "" : subjectFilter;
    for (int i = 0; i < certificateList.size(); i++) {
      CertificateEntry entry = (CertificateEntry) certificateList.get(i);
      String name = subjectName(entry.certificate);
      if (filter.equals("*"))
        found = entry;
      else if (CodecUtil.equalsIgnoreCaseString(name, filter))
        found = entry;
      else if (found == null && name.toLowerCase().indexOf(filter.toLowerCase()) > -1)
        found = entry;
      if (CodecUtil.bytesEqual(certificate, encodedCert(entry.certificate)))
        found = entry;
    }
    return found;
  }

  private CertificateEntry entryByAlias(String keyAlias) {
    for (int i = 0; i < certificateList.size(); i++) {
      CertificateEntry entry = (CertificateEntry) certificateList.get(i);
      if (entry.keyHandle.equals((keyAlias == null) ? "" : keyAlias))
        return entry;
    }
    return null;
  }

  private void addEntry(String keyAlias, byte[] der) {
    CertificateEntry entry = new CertificateEntry();
    entry.keyHandle = keyAlias;
    entry.certificate = new CertificateChoice(der);
    certificateList.add(entry);
  }

  private static X509Certificate parseCertificate(byte[] data) throws Exception {
    // Takes a single DER certificate or a PEM-armoured one; anything else throws.
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
        new ByteArrayInputStream(data));
  }

  /**
   * The JDK view of a certificate; the last one parsed is kept.
   */
  private X509Certificate x509Of(CertificateChoice choice) {
    // The cache compares by identity, so alternating between two entries parses again each time.
    if (choice != parsedChoice) {
      try {
        parsedCertificate = parseCertificate(choice.encoded);
      }
      catch (Exception ex) {
        throw new ObriLixException(271, "Unrecognized certificate: " + ObriLixException.messageOf(ex));
      }
      parsedChoice = choice;
    }
    return parsedCertificate;
  }
}
