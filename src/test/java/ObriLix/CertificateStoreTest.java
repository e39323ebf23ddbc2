/*
 * Tests CertificateStore2, its PKCS12 back ends, JsseSslProvider and TrustChecker against
 * certificates that keytool builds in a temporary directory once for the whole class.
 * makeCertificates runs first and fills the shared static fields (store file, DER and PEM bytes,
 * parsed certificate), which every test then reads as its reference values. assertDetails compares
 * a store's getters with names and digests taken straight from the JDK, so each way of loading a
 * certificate is held to the same expectations. The TLS test starts a local server on a free port
 * and has the provider connect to it, accepting the test CA's certificate through an overridden
 * callback.
 */
package ObriLix;

import static org.junit.jupiter.api.Assertions.*;

import belvomex.RSBContext;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Certificates made at test time with keytool: a CA and a server certificate it signed, so subject
 * and issuer differ.
 */
class CertificateStoreTest {

  /**
   * Password of the PKCS12 store; every keytool call and every store lookup in these tests uses
   * it.
   */
  static final String PASS = "secret";
  @TempDir
  static Path dir;
  static File p12;
  static byte[] der, pem;
  static X509Certificate cert;

  /**
   * Runs the JDK's own keytool with the given arguments plus the shared store options, so p12 must
   * be set before the first call. Error output is merged into standard output, and a nonzero exit
   * code fails with keytool's full text as the message.
   */
  static void keytool(String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
    cmd.addAll(Arrays.asList(args));
    cmd.addAll(List.of("-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-noprompt"));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // Reading all output before waitFor keeps the child process from blocking on a full pipe
    // buffer.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
  }

  @BeforeAll
  static void makeCertificates() throws Exception {
    // Every later keytool call writes into or reads from this one store file.
    p12 = dir.resolve("store.p12").toFile();
    String req = dir.resolve("srv.csr").toString(), crt = dir.resolve("srv.crt").toString();
    // The bc:c extension marks the first key pair as a CA, so it may sign the server certificate
    // below.
    keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test CA, O=Tests", "-ext", "bc:c", "-validity", "30");
    keytool("-genkeypair", "-alias", "srv", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost, O=Tests, C=US", "-validity", "30");
    // Request, signing by the CA and import of the reply leave the srv entry holding a
    // two-certificate chain (server, then CA), which the chain-length checks rely on.
    keytool("-certreq", "-alias", "srv", "-file", req);
    keytool("-gencert", "-alias", "ca", "-infile", req, "-outfile", crt, "-rfc");
    keytool("-importcert", "-alias", "srv", "-file", crt);
    // The same certificate is exported twice, as PEM text and as raw DER, so both input forms can
    // be tested.
    keytool("-exportcert", "-alias", "srv", "-rfc", "-file", dir.resolve("srv.pem").toString());
    keytool("-exportcert", "-alias", "srv", "-file", dir.resolve("srv.der").toString());
    pem = Files.readAllBytes(dir.resolve("srv.pem"));
    der = Files.readAllBytes(dir.resolve("srv.der"));
    cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    // A self-signed certificate would make subject and issuer equal and hide any mix-up between
    // the two getters.
    assertNotEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
  }

  /**
   * Upper-case hex of the digest, for example 32 characters for MD5; the store's thumbprints are
   * upper-cased before comparing, so their case does not matter.
   */
  static String thumb(String alg, byte[] data) throws Exception {
    return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance(alg).digest(data));
  }

  /** Subject, issuer, thumbprints and DER bytes as the getters give them. */
  static void assertDetails(CertificateStore2 store, String what) throws Exception {
    assertEquals(cert.getSubjectDN().toString(), store.getSubject(), what + ": subject");
    assertEquals(cert.getIssuerDN().toString(), store.getIssuer(), what + ": issuer");
    assertEquals(thumb("MD5", der), store.getMd5Thumbprint().toUpperCase(), what + ": MD5 thumbprint");
    assertEquals(thumb("SHA-1", der), store.getSha1Thumbprint().toUpperCase(), what + ": SHA-1 thumbprint");
    assertArrayEquals(der, store.getEncoded(), what + ": DER");
  }

  @Test
  void singleCertificateAsPemDerOrPemFile() throws Exception {
    assertDetails(new CertificateStore2(pem), "PEM bytes");
    assertDetails(new CertificateStore2(der), "DER bytes");
    assertDetails(new CertificateStore2(new String(pem, StandardCharsets.US_ASCII)), "PEM string");
    assertDetails(new CertificateStore2(dir.resolve("srv.pem").toString()), "PEM file path");
    // A string that is neither PEM text nor an existing file path must raise rather than yield an
    // empty store.
    assertThrows(ObriLixException.class, () -> new CertificateStore2("not a certificate"));
  }

  @Test
  void pkcs12KeystoreOpensThroughJdk() throws Exception {
    byte[] storeBytes = Files.readAllBytes(p12.toPath());
    // The switch is static and global, so it is saved here and restored in finally for the tests
    // that run afterwards.
    boolean platform = CryptoProvider.usePlatformSecurity;
    try {
      // true: KeyStoreCertStore (the JDK default); false: the Pkcs12Store base, also on java.security.KeyStore.
      for (boolean useKeyStoreBackend : new boolean[] { true, false }) {
        CryptoProvider.usePlatformSecurity = useKeyStoreBackend;
        String what = "backend " + (useKeyStoreBackend ? "KeyStoreCertStore" : "Pkcs12Store");
        // Store type 3: the bytes of a PFX; 2: its path. The third argument is the store password,
        // the fourth picks the certificate by subject.
        CertificateStore2 store = new CertificateStore2(3, storeBytes, PASS, "localhost");
        assertDetails(store, what);
        assertNotNull(store.getPrivateKey(), what + ": private key");
        assertEquals(cert.getPublicKey(), store.getPublicKey(), what + ": public key");
        // The chain holds the server certificate and the CA that signed it.
        assertEquals(2, store.getChain().length, what + ": chain");
        assertDetails(new CertificateStore2(2, CodecUtil.toBytes(p12.getPath()), PASS, "localhost"), what + " (path)");
        // A wrong password and a subject that matches no entry must both raise.
        assertThrows(ObriLixException.class, () -> new CertificateStore2(3, storeBytes, "wrong", "localhost"), what);
        assertThrows(ObriLixException.class, () -> new CertificateStore2(3, storeBytes, PASS, "no such subject"), what);
      }
      // The chain by key store alias; with no store open, or an unknown alias, there is none.
      KeyStoreCertStore backend = new KeyStoreCertStore();
      // With no store loaded yet, the lookup gives an empty array rather than null.
      assertEquals(0, backend.getCertificates("srv").length);
      backend.storeEntry(3, storeBytes, PASS);
      assertEquals(2, backend.getCertificates("srv").length);
      assertEquals(0, backend.getCertificates("no such alias").length);
    }
    finally {
      CryptoProvider.usePlatformSecurity = platform;
    }
  }

  /** As TrustManagerWrapper does with the server's chain[0] during the TLS handshake. */
  @Test
  void serverCertificateGivesSubjectIssuerAndPem() throws Exception {
    // The no-argument constructor followed by setCertificate is the path used for a certificate
    // already parsed by the JDK.
    CertificateStore2 store = new CertificateStore2();
    store.setCertificate(cert);
    assertDetails(store, "server certificate");
    byte[] certPem = store.getCertBytes();
    // getCertBytes gives PEM with CRLF line breaks, and parsing it back must produce an equal
    // certificate.
    assertTrue(CodecUtil.newString(certPem).startsWith("-----BEGIN CERTIFICATE-----\r\n"));
    assertEquals(cert, CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certPem)));
  }

  /**
   * JsseSslProvider on its own (no component) against a TLS server with the store's key: a suite
   * list as typed, with a trailing "; " or blank (the socket's defaults), and the host name the
   * socket was opened with.
   */
  @Test
  void sslProviderTakesSuiteListAndHostName() throws Exception {
    // The server presents the keys from the generated store, so its certificate is the one signed
    // by the test CA.
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(java.security.KeyStore.getInstance(p12, PASS.toCharArray()), PASS.toCharArray());
    SSLContext sc = SSLContext.getInstance("TLS");
    sc.init(kmf.getKeyManagers(), null, null);
    // Port 0 picks a free port; the socket is bound to the loopback address only, and
    // try-with-resources closes it, which ends the accept loop.
    try (ServerSocket ss = sc.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
      // Each connection gets a handshake and then one read that waits until the client closes;
      // exceptions are swallowed so the loop goes on to the next suite list.
      Thread t = new Thread(() -> {
        while (!ss.isClosed()) {
          try (Socket s = ss.accept()) {
            ((SSLSocket) s).startHandshake();
            s.getInputStream().read();
          } catch (Exception e) {
            // the client's failure shows in the test
          }
        }
      });
      // As a daemon thread it cannot keep the JVM running if the loop does not end.
      t.setDaemon(true);
      t.start();
      // One list names suites and ends with "; ", the other is a single blank, meaning the
      // socket's defaults.
      for (String suites : new String[] { "TLS_AES_128_GCM_SHA256; TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256; ", " " }) {
        // Setting accept[0] to true takes the server certificate even when default chain
        // validation fails, since the test CA is in no platform trust store.
        JsseSslProvider provider = new JsseSslProvider(null, new Object()) {
          void onInput(byte[] cert, String subject, String issuer, String status, boolean[] accept) {
            accept[0] = true;
          }
        };
        provider.setLocalCredential(null);
        provider.setCipherSuites(suites);
        // Expected values: the first list trims to "...GCM_SHA256;" and loses the final ";",
        // giving "TLS_AES_128_GCM_SHA256; TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"; the blank list
        // gives "".
        assertEquals(suites.trim().replaceAll(";$", ""), provider.getCipherSuiteList());
        // getByAddress with a name attaches "localhost" without a DNS lookup, so the peer-host
        // check shows the provider used the name the socket was opened with.
        Socket raw = new Socket(InetAddress.getByAddress("localhost", new byte[] { 127, 0, 0, 1 }), ss.getLocalPort());
        // The preemptive timeout turns a stuck handshake into a failure instead of a hang.
        try (SSLSocket s = (SSLSocket) assertTimeoutPreemptively(Duration.ofSeconds(15),
            () -> provider.wrapSocket(raw, true, true, false, false, true))) {
          assertEquals("localhost", s.getSession().getPeerHost(), suites);
          // Both the named list and the defaults must negotiate an AES suite.
          assertTrue(s.getSession().getCipherSuite().contains("AES"), suites);
        }
      }
    }
  }

  /**
   * Puts the trust input under the trusted-certificate name in a fresh context and asks
   * TrustChecker whether the given server PEM matches it.
   */
  static boolean trusted(String trustInput, byte[] serverPem) {
    RSBContext ctx = new RSBContext();
    ctx.addInput(ConnectorDefinitions.sslCertName, trustInput);
    return TrustChecker.isTrusted(ctx, serverPem, false);
  }

  /** The trusted-certificate input as a public key PEM or a PEM file, and a certificate PEM of another. */
  @Test
  void trustedCertificateInputMatchesServerCertificate() throws Exception {
    CertificateStore2 server = new CertificateStore2();
    server.setCertificate(cert);
    byte[] serverPem = server.getCertBytes();

    // The public key as an RSA PUBLIC KEY PEM of its encoded (SubjectPublicKeyInfo) bytes.
    MimeMessageWrapper wrapper = new MimeMessageWrapper();
    wrapper.setCertificate(serverPem);
    String keyPem = wrapper.getPublicKeyPem();
    assertTrue(keyPem.startsWith("-----BEGIN RSA PUBLIC KEY-----\r\n") && keyPem.endsWith("-----END RSA PUBLIC KEY-----\r\n"), keyPem);
    // Removing the armor lines and CRLFs leaves only the base64 body, which must decode to the
    // key's encoded bytes.
    String keyBody = keyPem.replaceAll("-----[A-Z ]+-----|\r\n", "");
    assertArrayEquals(cert.getPublicKey().getEncoded(), Base64.getDecoder().decode(keyBody));

    // The server certificate's PEM on one line, with its CRLFs turned into spaces.
    String certLine = new String(serverPem, StandardCharsets.US_ASCII).trim().replace("\r\n", " ");
    // The inputs are given on one line, CRLFs replaced by spaces, as a single-line setting would
    // hold them.
    assertTrue(trusted(keyPem.trim().replace("\r\n", " "), serverPem), "public key PEM on one line");
    assertTrue(trusted(dir.resolve("srv.pem").toString(), serverPem), "PEM file");

    // Another certificate (the CA) matches none of them.
    X509Certificate ca = (X509Certificate) java.security.KeyStore.getInstance(p12, PASS.toCharArray()).getCertificate("ca");
    CertificateStore2 other = new CertificateStore2();
    other.setCertificate(ca);
    byte[] otherPem = other.getCertBytes();
    assertFalse(trusted(keyPem.trim().replace("\r\n", " "), otherPem), "public key PEM of another");
    assertFalse(trusted(certLine, otherPem), "certificate PEM of another");
    assertFalse(trusted(dir.resolve("srv.pem").toString(), otherPem), "PEM file of another");
  }
}
