package ObriLix;

/**
 * Wraps a Pair client and forwards its callbacks to an optional EventListener. Each setter
 * rethrows ObriLixException as SslWrapperException, with the original as the cause.
 */
public class RequestEntity
  implements KeyAccessor {
  private Pair client = null;

  private EventListener listener = null;


  public RequestEntity() {
    this(null);
  }


  /**
   * listener0 may be null; every fire* method then does nothing.
   */
  public RequestEntity(EventListener listener0) {
    this.listener = listener0;

    try {
      // This entity is passed as both constructor arguments, so the client's callbacks come back
      // to the fire* methods below.
      client = new Pair(this, this);
      // The defaults below are applied with initializing set. If one of them fails, the rest are
      // skipped and the exception is dropped.
      client.initializing = true;
      client.setGuiAvailable(java.beans.Beans.isGuiAvailable());
      client.setUserAgent("");
      client.setEnabled(false);
      client.setLimit(0);
      client.setBufferSize(0);
      client.setAcceptEncoding("");
      client.setDirectory("");
      client.setAccept("");
      client.setMode(60);
      client.setMaxSize(65536);
      client.setSource("");
      client.setDestination("");
    }

    catch (ObriLixException e) {}

    // Cleared even when a default failed, so later setters run in normal mode.
    client.initializing = false;
  }


  public void setEnabled(boolean arg1) {
    try {
      client.setEnabled(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setLimit(int arg1) {
    try {
      client.setLimit(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public String getAddress() {
    return client.getAddress();
  }


  public void setAddress(String arg1) {
    try {
      client.setAddress(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void addHeader(String arg1, String arg2) {
    client.getHeaders().add(new Cookie(arg1, arg2));
  }


  public void start() {
    try {
      client.setFirewall(new Firewall());
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setRetryCount(int arg1) {
    try {
      client.getProxyConfig().setPort(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setRequestPath(String arg1) {
    try {
      client.getProxyConfig().setPassword(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setRequestHeader(String arg1) {
    try {
      client.getProxyConfig().setHost(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setRequestCode(int arg1) {
    try {
      client.getProxyConfig().setAuthType(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setRequestMethod(String arg1) {
    try {
      client.getProxyConfig().setUserName(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setBufferSize(int arg1) {
    try {
      client.setBufferSize(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setProxyHost(String arg1) {
    try {
      client.setProxyHost(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setProxyUser(String arg1) {
    try {
      client.setProxyUser(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setProxyPassword(String arg1) {
    try {
      client.setProxyPassword(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setDirectory(String arg1) {
    try {
      client.setDirectory(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public byte[] getContent() {
    return client.getContent();
  }


  public void setContent(byte[] arg1) {
    try {
      // The array is cloned so that later changes in the caller's array don't reach the client. A
      // null argument is passed on as null.
      client.setContent((arg1 != null)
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
      client.getResponse().setCode(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setResponseMessage(String arg1) {
    try {
      client.getResponse().setMessage(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setResponseFlags(int arg1) {
    try {
      client.getResponse().setFlags(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setResponseBody(String arg1) {
    try {
      client.getResponse().setBody(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setProxyType(String arg1) {
    try {
      client.setProxyType(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setMode(int arg1) {
    try {
      client.setMode(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public byte[] getResponseData() {
    return client.getResponseData();
  }


  public void setMaxSize(long arg1) {
    try {
      client.setMaxSize(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public String getErrorMessage() {
    return client.getErrorMessage();
  }


  public void setSource(String arg1) {
    try {
      client.setSource(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setDestination(String arg1) {
    try {
      client.setDestination(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public String getValue(String arg1) {
    String result = null;

    try {
      result = client.getValue(arg1);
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
      client.setCharset(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setLanguage(String arg1) {
    try {
      client.setLanguage(arg1);
    } catch (ObriLixException e) {
      throw new SslWrapperException(e);
    }
  }


  public void setReferrer(String arg1) {
    try {
      client.setReferrer(arg1);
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
   * The fire* methods are no-ops when no listener was given.
   */
  public void fireStatus(int arg1, String arg2) {
    if (listener != null) {
      listener.fireStatus(arg1, arg2);
    }
  }


  public void fireEvent(String arg1, int arg2, String arg3) {
    if (listener != null) {
      listener.fireEvent(arg1, arg2, arg3);
    }
  }


  public void fireError(int arg1, String arg2) {
    if (listener != null) {
      listener.fireError(arg1, arg2);
    }
  }


  public void fireProgress(int arg1) {
    if (listener != null) {
      listener.fireProgress(arg1);
    }
  }


  public void fireWarning(int arg1, String arg2) {
    if (listener != null) {
      listener.fireWarning(arg1, arg2);
    }
  }


  public void fireHeader(String arg1, String arg2) {
    if (listener != null) {
      listener.fireHeader(arg1, arg2);
    }
  }


  public void fireFlags(String arg1, boolean[] arg2) {
    if (listener != null) {
      listener.fireFlags(arg1, arg2);
    }
  }


  public void fireRecord(String arg1, String arg2, String arg3, String arg4,
                         String arg5, boolean arg6) {
    if (listener != null) {
      listener.fireRecord(arg1, arg2, arg3, arg4, arg5, arg6);
    }
  }


  public void fireData(byte[] arg1, String arg2, String arg3, String arg4,
                       boolean[] arg5) {
    if (listener != null) {
      listener.fireData(arg1, arg2, arg3, arg4, arg5);
    }
  }


  public void fireMessage(String arg1) {
    if (listener != null) {
      listener.fireMessage(arg1);
    }
  }


  public void fireStatusCode(int arg1) {
    if (listener != null) {
      listener.fireStatusCode(arg1);
    }
  }


  public void fireFile(String arg1, int arg2, String arg3) {
    if (listener != null) {
      listener.fireFile(arg1, arg2, arg3);
    }
  }


  public void fireBlock(int arg1, long arg2, int arg3, byte[] arg4) {
    if (listener != null) {
      listener.fireBlock(arg1, arg2, arg3, arg4);
    }
  }

}
