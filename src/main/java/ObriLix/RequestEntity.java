package ObriLix;

/**
 * Wraps a Pair client and forwards its callbacks to an optional HttpListener. Each setter
 * rethrows ObriLixException as SslWrapperException, with the original as the cause.
 */
public class RequestEntity
  implements KeyAccessor {
  private Pair client = null;

  private HttpListener listener = null;


  public RequestEntity() {
    this(null);
  }


  /**
   * listener0 may be null; every listener method then does nothing.
   */
  public RequestEntity(HttpListener listener0) {
    this.listener = listener0;

    try {
      // This entity is passed as both constructor arguments, so the client's callbacks come back
      // to the listener methods below.
      client = new Pair(this, this);
      // The defaults below are applied with initializing set. If one of them fails, the rest are
      // skipped and the exception is dropped.
      client.initializing = true;
      client.setGuiAvailable(java.beans.Beans.isGuiAvailable());
      client.setUserAgent("");
      client.setConnected(false);
      client.setFollowRedirects(0);
      client.setAuthScheme(0);
      client.setAcceptEncoding("");
      client.setFileName("");
      client.setAccept("");
      client.setDepth(60);
      client.setTransferLimit(65536);
      client.setUsername("");
      client.setPassword("");
    }

    catch (ObriLixException e) {}

    // Cleared even when a default failed, so later setters run in normal mode.
    client.initializing = false;
  }


  public void setEnabled(boolean arg1) {
    try {
      client.setConnected(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setLimit(int arg1) {
    try {
      client.setFollowRedirects(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public String getAddress() {
    return client.getContentType();
  }


  public void setAddress(String arg1) {
    try {
      client.setContentType(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void addCookie(String arg1, String arg2) {
    client.getCookies().add(new Cookie(arg1, arg2));
  }


  public void start() {
    try {
      client.setFirewallSettings(new Firewall());
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setRetryCount(int arg1) {
    try {
      client.getFirewallSettings().setPort(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setRequestPath(String arg1) {
    try {
      client.getFirewallSettings().setPassword(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setRequestHeader(String arg1) {
    try {
      client.getFirewallSettings().setHost(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setRequestCode(int arg1) {
    try {
      client.getFirewallSettings().setType(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setRequestMethod(String arg1) {
    try {
      client.getFirewallSettings().setUser(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setBufferSize(int arg1) {
    try {
      client.setAuthScheme(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setProxyHost(String arg1) {
    try {
      client.getProxy().setHost(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setProxyUser(String arg1) {
    try {
      client.getProxy().setUserName(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setProxyPassword(String arg1) {
    try {
      client.getProxy().setPassword(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setDirectory(String arg1) {
    try {
      client.setFileName(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public byte[] getContent() {
    return client.getPostData();
  }


  public void setContent(byte[] arg1) {
    try {
      // The array is cloned so that later changes in the caller's array don't reach the client. A
      // null argument is passed on as null.
      client.setPostData((arg1 != null)
          ? ((byte[]) arg1.clone())
          : null);
    }

    catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setCookie(String arg1, int arg2) {
    try {
      client.setProxy(new ProxyConfig(arg1, arg2));
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setResponseCode(int arg1) {
    try {
      client.getProxy().setAuthType(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setResponseMessage(String arg1) {
    try {
      client.getProxy().setPassword(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setResponseFlags(int arg1) {
    try {
      client.getProxy().setMode(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setResponseBody(String arg1) {
    try {
      client.getProxy().setUserName(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setProxyType(String arg1) {
    try {
      client.setRange(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setMode(int arg1) {
    try {
      client.setDepth(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public byte[] getResponseData() {
    return client.getTransferredData();
  }


  public void setMaxSize(long arg1) {
    try {
      client.setTransferLimit(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public String getErrorMessage() {
    return client.getTransferredRequest();
  }


  public void setSource(String arg1) {
    try {
      client.setUsername(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setDestination(String arg1) {
    try {
      client.setPassword(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public String getValue(String arg1) {
    String result = null;

    try {
      result = client.getConfig(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }

    return result;
  }


  public void setUrl(String arg1) {
    try {
      client.setUrl(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setCharset(String arg1) {
    try {
      client.setEncoding(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setLanguage(String arg1) {
    try {
      client.setExtraHeaders(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setReferrer(String arg1) {
    try {
      client.setReferer(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setInputStream(java.io.InputStream arg1) {
    try {
      client.setInputStream(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  /**
   * The listener methods are no-ops when no listener was given.
   */
  public void onConnected(int arg1, String arg2) {
    if (listener != null) {
      listener.onConnected(arg1, arg2);
    }
  }


  public void onConnectionStatus(String arg1, int arg2, String arg3) {
    if (listener != null) {
      listener.onConnectionStatus(arg1, arg2, arg3);
    }
  }


  public void onDisconnected(int arg1, String arg2) {
    if (listener != null) {
      listener.onDisconnected(arg1, arg2);
    }
  }


  public void onEndTransfer(int arg1) {
    if (listener != null) {
      listener.onEndTransfer(arg1);
    }
  }


  public void onError(int arg1, String arg2) {
    if (listener != null) {
      listener.onError(arg1, arg2);
    }
  }


  public void onHeader(String arg1, String arg2) {
    if (listener != null) {
      listener.onHeader(arg1, arg2);
    }
  }


  public void onRedirect(String arg1, boolean[] arg2) {
    if (listener != null) {
      listener.onRedirect(arg1, arg2);
    }
  }


  public void onSetCookie(String arg1, String arg2, String arg3, String arg4,
                         String arg5, boolean arg6) {
    if (listener != null) {
      listener.onSetCookie(arg1, arg2, arg3, arg4, arg5, arg6);
    }
  }


  public void onRecordData(byte[] arg1, String arg2, String arg3, String arg4,
                       boolean[] arg5) {
    if (listener != null) {
      listener.onRecordData(arg1, arg2, arg3, arg4, arg5);
    }
  }


  public void onText(String arg1) {
    if (listener != null) {
      listener.onText(arg1);
    }
  }


  public void onStartTransfer(int arg1) {
    if (listener != null) {
      listener.onStartTransfer(arg1);
    }
  }


  public void onStatus(String arg1, int arg2, String arg3) {
    if (listener != null) {
      listener.onStatus(arg1, arg2, arg3);
    }
  }


  public void onTransfer(int arg1, long arg2, int arg3, byte[] arg4) {
    if (listener != null) {
      listener.onTransfer(arg1, arg2, arg3, arg4);
    }
  }

}
