package ObriLix;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLSocket;

/**
 * Wraps a connected socket in SSL, picks cipher suites, and runs the handshake in blocking or
 * non-blocking mode under the shared sync lock.
 */
class SslProvider extends ScriptRecorder {

  final static String[] SSL_PROTOCOLS = new String[] { "TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3", "SSLv2Hello", "" };
  final static int[] PROTOCOL_IDS = new int[] { 0x3000, 0xC00, 0x300, 0xC0, 0x30, 0xC, 0x03 };

  protected String protocol = "TLS";
  protected String providerName = "";
  protected String keyManagerAlgorithm = "SunX509";
  protected String trustManagerAlgorithm = keyManagerAlgorithm;
  protected String trustProviderName = "";
  protected ObriLixException pendingFailure;

  protected int minKeyBits;
  protected int enabledProtocols = 0x3fff;
  protected String[] cipherSuites = new String[] { "*" };
  protected CertificateStore2 trustedCerts = null;
  protected CertificateStore2 secondaryCredential = null;
  protected ScriptRecorder owner;
  protected Socket rawSocket;
  protected SSLSocket sslSocket;
  protected CertificateStore2 localCredential = null;

  /**
   * Reads the key length from a suite name such as "TLS_RSA_WITH_AES_128_CBC_SHA": the last
   * all-digit token after "_WITH_" wins, so that name gives 128. Names without "_WITH_" give 0.
   */
  private int cipherKeyBits(String cipherName) {
    cipherName = cipherName.toUpperCase();

    int length = 0;
    int offset = cipherName.indexOf("_WITH_");
    if (offset == -1) {
      return 0;
    }

    // Get key cipher.
    offset += "_WITH_".length();
    // Known cipher prefixes set a default length and are skipped, so that digits inside them (the
    // 3 of 3DES) are never read as the length.
    String rest = cipherName.substring(offset);
    if (rest.startsWith("FORTEZZA_CBC")) {
      length = 96;
      offset += "FORTEZZA_CBC".length();
    }
    else if (rest.startsWith("IDEA_CBC")) {
      length = 128;
      offset += "IDEA_CBC".length();
    }
    else if (rest.startsWith("RC2_CBC")) {
      offset += "RC2_CBC".length();
    }
    else if (rest.startsWith("RC4")) {
      offset += "RC4".length();
    }
    else if (rest.startsWith("DES40_CBC")) {
      length = 40;
      offset += "DES40_CBC".length();
    }
    else if (rest.startsWith("DES_CBC")) {
      length = 56;
      offset += "DES_CBC".length();
    }
    else if (rest.startsWith("3DES_EDE_CBC")) {
      length = 168;
      offset += "3DES_EDE_CBC".length();
    }
    else {
      // For an unknown cipher, offset -1 makes the substring below start at 0, so every numeric
      // token in the whole name is scanned.
      offset = -1;
    }

    // Get numbers in cipher suite.
    StringTokenizer tokenizer = new StringTokenizer(cipherName.substring(offset + 1), "_");
    while (tokenizer.hasMoreTokens()) {
      // Look for cipher length numbers.
      try {
        // Later numeric tokens overwrite earlier ones, and tokens that are not numbers are
        // ignored. RC2 and RC4 suites with no number keep 0.
        length = Integer.parseInt(tokenizer.nextToken());
      }
      catch (Exception nfe) {
      }
    }
    return length;
  }

  /**
   * Returns the suites to enable. A leading "*" means the suites the socket enables by default
   * (not every suite it supports, which may include null-encryption, anonymous and export ones).
   * Suites are dropped only when a minimum key length is set.
   */
  private String[] filterCipherSuites() {
    // No cipher suites required: leave defaults untouched.
    if (cipherSuites.length == 0)
      return sslSocket.getEnabledCipherSuites();

    String[] supported = (cipherSuites[0].equals("*")) ? sslSocket.getEnabledCipherSuites() : cipherSuites;

    // No key length limitation issued: leave suites as they are.
    if (minKeyBits == 0)
      return supported;

    // Filter out suites that don't meet minimum key length required.
    Vector filtered = new Vector();
    for (int i = 0; i < supported.length; i++) {
      String cipherName = supported[i];
      // Suites whose length can't be read count as 0 bits, so any nonzero minimum removes them.
      if (cipherKeyBits(cipherName) < minKeyBits) {
        continue;
      }
      filtered.addElement(cipherName);
    }
    return (String[]) filtered.toArray(new String[filtered.size()]);
  }

  SslProvider(ScriptRecorder owner, Object syncLock) {
    super(syncLock);
    this.owner = owner;
  }

  SslProvider() {
    super(null);
    owner = null;
  }

  /**
   * Empty hook. prepareSocket is expected to create sslSocket, and everything after it in
   * wrapSocket needs that socket.
   */
  void prepareSocket(Socket rawSocket, boolean passive, boolean autoShutdown) {
  }

  void resetState() {
  }

  void reloadState() {
  }

  void onInput(byte[] certificate, String alias, String description, String status, boolean[] accept) {
  }

  void onOutput(byte[] certificate, String alias, String description, String status, boolean[] accept) {
  }

  void log(String text) {
  }

  void onError(ObriLixException error, Object socket, Object secureSocket) {
  }

  /**
   * Suites must be enabled before the handshake starts, and client mode must be set before it too,
   * because the SSL engine fixes its role once the handshake has begun.
   */
  protected void applyCipherSuites(boolean clientMode) {
    String[] filteredSuites = filterCipherSuites();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < filteredSuites.length; i++) {
      sb.append(filteredSuites[i]);
      if (i < filteredSuites.length - 1)
        sb.append("; ");
    }
    log("Enabling requested cipher suites [" + sb + "]");
    sslSocket.setEnabledCipherSuites(filteredSuites);
    sslSocket.setUseClientMode(clientMode);
  }

  // Records an error to be raised by the following throwPendingError; the first one is kept.
  void reportFailure(ObriLixException error) {
    if (pendingFailure == null) {
      pendingFailure = error;
    }
  }

  // Throws the pending error, if any, and clears it.
  void throwPendingError() {
    if (pendingFailure != null) {
      log(pendingFailure.getMessage());
      ObriLixException error = pendingFailure;
      pendingFailure = null;
      throw error;
    }
  }

  // Sets the SSL protocol version to a specified name.
  void setProtocol(String value) {
    protocol = CodecUtil.nullToEmpty(value);
    // "*" is treated as the generic "TLS" protocol name.
    if (protocol.equals("*")) {
      protocol = "TLS";
    }
  }

  // Gets the SSL protocol version name.
  String getProtocol() {
    return protocol;
  }

  // Sets the name of the security provider that supplies the SSL context.
  void setProviderName(String value) {
    // Changing the provider reloads state so that the next handshake uses the new provider.
    providerName = CodecUtil.nullToEmpty(value);
    resetState();
    reloadState();
  }

  // Gets the security provider name.
  String getProviderName() {
    return providerName;
  }

  // Sets the local credential.
  void setLocalCredential(CertificateStore2 certs) {
    localCredential = certs;
    resetState();
    reloadState();
  }

  // Sets the trusted certificates.
  public void setTrustedCerts(CertificateStore2 certs) {
    trustedCerts = certs;
  }

  // Limits the minimum key length allowed in the connection. Cipher suites under this limit will be automatically removed.
  void setMinKeyBits(int minimumKeyBits) {
    minKeyBits = minimumKeyBits;
  }

  // Gets the minimum acceptable key bits length.
  int getMinKeyBits() {
    return minKeyBits;
  }

  // Sets the bit mask of enabled protocols (see PROTOCOL_IDS).
  void setEnabledProtocols(int value) {
    enabledProtocols = value;
  }

  // Gets the bit mask of enabled protocols.
  int getEnabledProtocols() {
    return enabledProtocols;
  }

  // Sets the semicolon-separated SSL cipher list.
  void setCipherSuites(String value) {
    Vector list = new Vector();
    // Entries are separated by ";" and trimmed, and empty entries are dropped. A null or empty
    // value gives an empty list, which leaves the socket defaults in place.
    StringTokenizer tokenizer = new StringTokenizer(CodecUtil.nullToEmpty(value), ";");
    while (tokenizer.hasMoreTokens()) {
      String suite = tokenizer.nextToken().trim();
      if (suite.length() > 0)
        list.addElement(suite);
    }
    cipherSuites = (String[]) list.toArray(new String[list.size()]);
  }

  // Gets the cipher suite list.
  String getCipherSuiteList() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < cipherSuites.length; i++) {
      sb.append(cipherSuites[i]);
      if (i < cipherSuites.length - 1)
        sb.append("; ");
    }
    return sb.toString();
  }

  // Wraps a connected socket with an SSLSocket.
  Socket wrapSocket(Socket rawSocket, boolean clientMode, boolean blocking, boolean needClientAuth, boolean passive,
      boolean autoShutdown) {
    this.rawSocket = rawSocket;
    prepareSocket(rawSocket, passive, autoShutdown);

    applyCipherSuites(clientMode);
    // Client authentication only applies on the server side.
    if (!clientMode) {
      sslSocket.setNeedClientAuth(needClientAuth);
    }
    performHandshake(blocking);
    return sslSocket;
  }

  // Marks the handshake as finished, once, and wakes up waiting threads.
  private void finishHandshake(HandshakeCompletedEvent event, ObriLixException error, boolean[] done) {
    if (done[0]) {
      return;
    }
    done[0] = true;

    if (error == null) {
      log("Ending handshake sequence. Negotiated SSL parameters: " + event.getCipherSuite());
    }
    else {
      log("Handshake failed. " + error.getMessage());
      reportError(error);
    }
    // Called on success too, with a null error.
    onError(error, rawSocket, sslSocket);
    syncLock.notifyAll();
  }

  void performHandshake(boolean blockingMode) {
    boolean[] done = new boolean[] { false };
    sslSocket.addHandshakeCompletedListener(new HandshakeListener(this, done));

    log("Starting handshake sequence.");

    // With an owner, the handshake runs on its own thread. Without one, it runs inline, and a
    // failure is passed to finishHandshake under the lock.
    if (owner != null) {
      HandshakeThread handshakeThread = new HandshakeThread(this, done);
      handshakeThread.start();
    }
    else {
      try {
        sslSocket.startHandshake();
      }
      catch (IOException ioe) {
        // Error creating connection or connecting.
        synchronized (syncLock) {
          String message = "Cannot conclude ssl handshake. Cause: " + ioe.getMessage() + ".";
          ObriLixException error = new ObriLixException(13003, message);
          finishHandshake(null, error, done);
        }
      }
    }

    // Throw existing errors.
    throwPendingError();

    // Return at once unless blocking was requested.
    if (!blockingMode) {
      return;
    }

    // Loops until the handshake is done or an error is pending. Without an owner it polls every
    // 100 ms, so a missed notify only delays the wake-up.
    synchronized (syncLock) {
      while (true) {
        // Throw pending errors.
        throwPendingError();

        // No pending errors -- break if done.
        if (done[0]) {
          break;
        }

        // No pending errors and not done -- wait.
        if (owner != null) {
          owner.computeWaitTime();
        }
        else {
          try {
            syncLock.wait(100);
          }
          catch (InterruptedException e) {
          }
        }
      }
    }
    log("Finishing handshake sequence.");
  }

  // Gets an encoded string form of a certificate, or an empty string on failure.
  protected String fingerprint(X509Certificate certificate) {
    try {
      return CodecUtil.toLatin1String(CodecUtil.encodePemCertificate(certificate.getEncoded()));
    }
    catch (Exception ignore) {
    }
    return "";
  }

  boolean isSslSocket(Socket remoteSocket) {
    return remoteSocket instanceof SSLSocket;
  }

  // Lets the handshake listener and thread finish the handshake of a provider.
  static void finishHandshakeFor(SslProvider provider, HandshakeCompletedEvent event, ObriLixException error,
      boolean[] done) {
    provider.finishHandshake(event, error, done);
  }

}
