/*
 * Creates one Pair client in the constructor and gives it fixed defaults. The public setters then
 * pass their values through to the client, to its firewall settings or to its proxy. Getters
 * return whatever the client returns, with no wrapping. The on* callbacks that the client makes on
 * this object are passed on to the HttpListener given at construction.
 */
package ObriLix;

/**
 * Wraps a Pair client and forwards its callbacks to an optional HttpListener. Each setter
 * rethrows ObriLixException as SslWrapperException, with the original as the cause.
 */
public class RequestEntity
  implements KeyAccessor {
  /**
   * Assigned once in the constructor. Every setter and getter relies on it being non-null.
   */
  private Pair client = null;

  /**
   * May be null. Each on* method checks for null before forwarding.
   */
  private HttpListener listener = null;


  /**
   * Same as passing a null listener, so every callback is dropped.
   */
  public RequestEntity() {
    this(null);
  }


  /**
   * listener may be null; every listener method then does nothing.
   */
  public RequestEntity(HttpListener listener) {
    this.listener = listener;

    try {
      // This entity is passed as both constructor arguments, so the client's callbacks come back
      // to the listener methods below.
      client = new Pair(this, this);
      client.initializing = true;
      client.setGuiAvailable(java.beans.Beans.isGuiAvailable());
      client.setUserAgent("");
      client.setConnected(false);
      client.setFollowRedirects(0);
      client.setAuthScheme(0);
      client.setAcceptEncoding("");
      client.setFileName("");
      client.setAccept("");
      // Defaults: timeout 60, transfer limit 65536, and 0 for both redirects and auth scheme.
      // Credentials, file name and header strings start as "".
      client.setTimeout(60);
      client.setTransferLimit(65536);
      client.setUsername("");
      client.setPassword("");
    }

    catch (ObriLixException e) {}

    client.initializing = false;
  }


  public void setConnected(boolean value) {
    try {
      client.setConnected(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setFollowRedirects(int value) {
    try {
      client.setFollowRedirects(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public String getContentType() {
    return client.getContentType();
  }


  public void setContentType(String value) {
    try {
      client.setContentType(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  /**
   * Adds a new Cookie to the client's cookie collection on each call. No ObriLixException wrapping
   * happens here.
   */
  public void addCookie(String name, String value) {
    client.getCookies().add(new Cookie(name, value));
  }


  public void resetFirewall() {
    try {
      // Replaces the client's firewall settings with a new Firewall. The setFirewall* methods
      // below change whatever object getFirewallSettings returns.
      client.setFirewallSettings(new Firewall());
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setFirewallPort(int value) {
    try {
      client.getFirewallSettings().setPort(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setFirewallPassword(String value) {
    try {
      client.getFirewallSettings().setPassword(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setFirewallHost(String value) {
    try {
      client.getFirewallSettings().setHost(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setFirewallType(int value) {
    try {
      client.getFirewallSettings().setType(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setFirewallUser(String value) {
    try {
      client.getFirewallSettings().setUser(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setAuthScheme(int value) {
    try {
      client.setAuthScheme(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setProxyHost(String value) {
    try {
      // setProxyUser and setProxyAuthUser both call setUserName on the proxy, and setProxyPassword
      // and setProxyAuthPassword both call setPassword, so the last of each pair called decides
      // the value.
      client.getProxy().setHost(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setProxyUser(String value) {
    try {
      client.getProxy().setUserName(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setProxyPassword(String value) {
    try {
      client.getProxy().setPassword(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setLocalFile(String value) {
    try {
      client.setFileName(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public byte[] getPostData() {
    return client.getPostData();
  }


  public void setPostData(byte[] value) {
    try {
      // The array is cloned, so later changes to the caller's array do not reach the client. A
      // null value is passed on as null.
      client.setPostData((value != null)
          ? value.clone()
          : null);
    }

    catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setProxy(String host, int port) {
    try {
      // The new ProxyConfig is built from host and port alone. The proxy setters act on whatever
      // getProxy returns after this call.
      client.setProxy(new ProxyConfig(host, port));
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setProxyAuthScheme(int value) {
    try {
      client.getProxy().setAuthType(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setProxyAuthPassword(String value) {
    try {
      client.getProxy().setPassword(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setProxySsl(int value) {
    try {
      client.getProxy().setMode(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setProxyAuthUser(String value) {
    try {
      client.getProxy().setUserName(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setRange(String value) {
    try {
      client.setRange(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setTimeout(int value) {
    try {
      client.setTimeout(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public byte[] getTransferredData() {
    return client.getTransferredData();
  }


  /**
   * The limit is a long, while the constructor's default is 65536.
   */
  public void setTransferLimit(long value) {
    try {
      client.setTransferLimit(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public String getTransferredRequest() {
    return client.getTransferredRequest();
  }


  public void setUser(String value) {
    try {
      client.setUsername(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setPassword(String value) {
    try {
      client.setPassword(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public String config(String configurationString) {
    String result = null;

    try {
      // The configuration string is passed to the client unchanged and its answer is returned.
      // Errors are wrapped in the same way as in the setters.
      result = client.getConfig(configurationString);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }

    return result;
  }


  public void setUrl(String value) {
    try {
      client.setUrl(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setCharset(String value) {
    try {
      // The charset is stored through the client's setEncoding.
      client.setEncoding(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setExtraHeaders(String value) {
    try {
      client.setExtraHeaders(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setReferrer(String value) {
    try {
      // Forwards to the client's setReferer, which is spelled differently from this method's name.
      client.setReferer(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setInputStream(java.io.InputStream value) {
    try {
      client.setInputStream(value);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  /**
   * The listener methods are no-ops when no listener was given.
   */
  public void onConnected(int status, String message) {
    if (listener != null) {
      listener.onConnected(status, message);
    }
  }


  public void onConnectionStatus(String event, int status, String message) {
    if (listener != null) {
      listener.onConnectionStatus(event, status, message);
    }
  }


  public void onDisconnected(int status, String message) {
    if (listener != null) {
      listener.onDisconnected(status, message);
    }
  }


  public void onEndTransfer(int direction) {
    if (listener != null) {
      listener.onEndTransfer(direction);
    }
  }


  public void onError(int status, String message) {
    if (listener != null) {
      listener.onError(status, message);
    }
  }


  public void onHeader(String name, String value) {
    if (listener != null) {
      listener.onHeader(name, value);
    }
  }


  public void onRedirect(String location, boolean[] accept) {
    if (listener != null) {
      // The accept array is passed through untouched. Without a listener nothing writes to it, so
      // the caller keeps whatever value it put there.
      listener.onRedirect(location, accept);
    }
  }


  public void onSetCookie(String name, String value, String expires, String domain,
                         String path, boolean secure) {
    if (listener != null) {
      listener.onSetCookie(name, value, expires, domain, path, secure);
    }
  }


  public void onRecordData(byte[] certEncoded, String certSubject, String certIssuer, String status,
                       boolean[] accept) {
    if (listener != null) {
      // As with onRedirect, only the listener can change accept. The certificate fields are
      // forwarded as they are.
      listener.onRecordData(certEncoded, certSubject, certIssuer, status, accept);
    }
  }


  public void onText(String text) {
    if (listener != null) {
      listener.onText(text);
    }
  }


  public void onStartTransfer(int direction) {
    if (listener != null) {
      listener.onStartTransfer(direction);
    }
  }


  public void onStatus(String httpVersion, int status, String message) {
    if (listener != null) {
      listener.onStatus(httpVersion, status, message);
    }
  }


  public void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] data) {
    // data is forwarded without copying, so the listener sees the client's array.
    if (listener != null) {
      listener.onTransfer(direction, bytesTransferred, percentDone, data);
    }
  }

}
