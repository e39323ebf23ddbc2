/*
 * Subclasses a TCP connection and relays each of its callbacks to one FirewallClient held as
 * delegate, while the handler given to the superclass may be a different client. Each callback
 * maps to a delegate method of a different name, for example onError to onConnected and onClose to
 * onConnectFailed, so the mapping must be read method by method.
 */
package ObriLix;

import java.net.Socket;

/**
 * Proxy for forwarding events to the delegate FirewallClient.
 */
class ForwardingHandler extends TcpConnection {
  private final FirewallClient delegate;

  ForwardingHandler(FirewallClient delegate, FirewallClient handler,
                    Socket socket, Object syncObj) {
    super(handler, socket, syncObj);
    this.delegate = delegate;
  }

  public void onError(ObriLixException error) {
    delegate.onConnected(error);
  }

  public void onClose(ObriLixException error) {
    delegate.onConnectFailed(error);
  }

  public void onBytes(byte[] data, boolean complete) {
    delegate.onDataReceived(data, complete);
  }

  public void reportError(ObriLixException error) {
    delegate.onSocketError(error);
  }

  public void onReady() {
    delegate.maybeStartSsl();
  }

  public void onData(int count, byte[] data) {
    delegate.onBinaryEvent(count, data);
  }
}
