package ObriLix;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS provider built on JSSE, whose trust managers wrap the platform defaults.
 */
class JsseSslProvider extends SslProvider {

  private SSLContext sslContext;
  private KeyManager[] keyManagers;
  private X509TrustManager[] trustManagers;

  JsseSslProvider(ScriptRecorder recorder, Object syncObj) {
    super(recorder, syncObj);
    try {
      keyManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
      trustManagerAlgorithm = keyManagerAlgorithm;
    } catch (Exception ignore) {
    }
    try {
      // Initialises a context once so that failures show up early; the result is not used and
      // errors are ignored.
      SSLContext.getInstance(protocol).init(null, null, null);
    } catch (Exception ignore) {
    }
  }

  protected void resetState() {
    if (localCredential != null) {
      // A client key manager is installed only when a local credential is set.
      keyManagers = new X509KeyManager[] {new KeyManagerAdapter(this)};
    } else {
      keyManagers = null;
    }
  }

  protected void reloadState() {
    try {
      trustManagers = null;
      // An empty trustProviderName selects the default provider; otherwise it names the provider of
      // the trust manager factory.
      TrustManagerFactory factory = (trustProviderName.length()
          == 0) ? TrustManagerFactory.getInstance(
          trustManagerAlgorithm) : TrustManagerFactory.getInstance(
          trustManagerAlgorithm, trustProviderName);
      // A null KeyStore loads the platform's default trust store.
      factory.init((KeyStore) null);
      TrustManager[] defaultArray = factory.getTrustManagers();
      trustManagers = new X509TrustManager[defaultArray.length];
      for (int i = 0; i < defaultArray.length; i++) {
        trustManagers[i] = new TrustManagerWrapper(this,
            (X509TrustManager) defaultArray[i]);
      }
    } catch (Exception ex) {
      throw new ObriLixException(ex);
    }
  }

  protected void prepareSocket(Socket socket, boolean inbound,
                               boolean autoclose) {
    try {
      // Inbound sockets reuse the existing context; outbound ones build a new context each time.
      if ((!inbound) || (sslContext == null)) {
        sslContext = ((providerName.length() == 0) || providerName.equals("*"))
            ? SSLContext.getInstance(protocol)
            : SSLContext.getInstance(protocol, providerName);
        sslContext.init(keyManagers, trustManagers, null);
      }
      // The target host name (not the address, which may be a proxy's) goes out as the SNI name.
      // Without a component, the name the socket was opened with (its address if none).
      String host = (owner instanceof FirewallClient) ? ((FirewallClient) owner).getRemoteHost()
          : ((InetSocketAddress) socket.getRemoteSocketAddress()).getHostString();
      int port = socket.getPort();
      log("Creating SSL socket.");
      // The socket is layered over the connected socket; autoclose decides whether closing it also
      // closes the underlying socket.
      sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket,
          host, port, autoclose);
    } catch (Exception e) {
      reportFailure(new ObriLixException(e));
    }
    // Failures are recorded through reportFailure and raised here, after the try block.
    throwPendingError();
  }

  /**
   * Enables only the requested protocols that the socket supports.
   */
  protected void applyCipherSuites(boolean clientMode) {
    super.applyCipherSuites(clientMode);
    String[] list = sslSocket.getSupportedProtocols();
    Vector vector = new Vector();
    for (int i = 0; i < SslProvider.PROTOCOL_IDS.length; i++) {
      // enabledProtocols is treated as a bit mask over PROTOCOL_IDS, and only protocols the socket
      // supports are kept.
      if ((enabledProtocols & SslProvider.PROTOCOL_IDS[i]) != 0) {
        for (int j = 0; j < list.length; j++) {
          if (SslProvider.SSL_PROTOCOLS[i].equals(list[j])) {
            vector.addElement(SslProvider.SSL_PROTOCOLS[i]);
            break;
          }
        }
      }
    }
    log("Enabling requested protocols.");
    // If no protocol matches, the socket ends up with an empty enabled list.
    sslSocket.setEnabledProtocols((String[]) vector.toArray(new String[vector.size()]));
  }
}
