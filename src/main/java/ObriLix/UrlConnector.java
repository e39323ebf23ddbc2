package ObriLix;

/**
 * Wraps a Pair client for HttpService: offers the calls HttpService makes and forwards the
 * client's events to the HttpListener it was built with.
 */
public class UrlConnector
  implements HttpListener {
  private Pair client = null;

  private HttpListener listener = null;


  /**
   * listener may be null; the events are then dropped.
   */
  public UrlConnector(HttpListener listener) {
    this.listener = listener;
    // This connector is both the client's listener and its synchronization object.
    client = new Pair(this, this);
    // The whole response body is kept (0 = no limit on the transferred data).
    client.setTransferLimit(0);
  }


  public String setConfig(String configurationString) {
    return client.getConfig(configurationString);
  }


  /**
   * With cookie handling off, the cookies the server sets are not kept for later requests.
   */
  public void setCookieHandling(boolean value) {
    client.getConfig("MaxHTTPCookies=" + (value ? "-1" : "0"));
  }


  public String getUrl() {
    return client.getUrl();
  }


  public void setUrl(String value) {
    client.setUrl(value);
  }


  public void setAuthScheme(int value) {
    client.setAuthScheme(value);
  }


  public void setInputStream(java.io.InputStream value) {
    client.setUploadStream(value);
  }


  public void setFollowRedirects(int value) {
    client.setFollowRedirects(value);
  }


  /**
   * Adds a request cookie; it goes straight into the client's cookie list, so no SetCookie event
   * is raised for it.
   */
  public void addCookie(String name, String value) {
    client.getCookies().addElement(new Cookie(name, value));
  }


  public void setOtherHeaders(String value) {
    client.setExtraHeaders(value);
  }


  public void setAccept(String value) {
    client.setAccept(value);
  }


  public void setIfModifiedSince(String value) {
    client.setIfModifiedSince(value);
  }


  public void setReferer(String value) {
    client.setReferer(value);
  }


  public void setUser(String value) {
    client.setUsername(value);
  }


  public void setCredential(String value) {
    client.setPassword(value);
  }


  public void setProxy(String host, int port) {
    client.setProxy(new ProxyConfig(host, port));
  }


  public void setProxyAuthScheme(int value) {
    client.getProxy().setAuthType(value);
  }


  public void setProxyUser(String value) {
    client.getProxy().setUserName(value);
  }


  public void setProxyPassword(String value) {
    client.getProxy().setPassword(value);
  }


  public void setProxySsl(int value) {
    client.getProxy().setMode(value);
  }


  public void resetFirewall() {
    client.setFirewallSettings(new Firewall());
  }


  public void setFirewallHost(String value) {
    client.getFirewallSettings().setHost(value);
  }


  public void setFirewallPort(int value) {
    client.getFirewallSettings().setPort(value);
  }


  public void setFirewallUser(String value) {
    client.getFirewallSettings().setUser(value);
  }


  public void setFirewallPassword(String value) {
    client.getFirewallSettings().setPassword(value);
  }


  public void setFirewallType(int value) {
    client.getFirewallSettings().setType(value);
  }


  /**
   * The method token replaces the one of the action, so DELETE and PATCH go out through post.
   */
  public void setHttpMethod(String value) {
    client.setOverrideUrl(value);
  }


  public String getContentType() {
    return client.getContentType();
  }


  public void setContentType(String value) {
    client.setContentType(value);
  }


  public void setPostData(byte[] value) {
    client.setPostData(value);
  }


  /**
   * The timeout in seconds; 0 waits without limit.
   */
  public void setTimeout(long value) {
    client.setTimeout((int) value);
  }


  public void get(String url) {
    client.requestGet(url);
  }


  public void head(String url) {
    client.requestHead(url);
  }


  public void put(String url) {
    client.requestPut(url);
  }


  public void post(String url) {
    client.requestPost(url);
  }


  public byte[] getResponseBody() {
    return client.getTransferredData();
  }


  // The client's events, handed on to the listener.

  public void onConnected(int status_code, String message) {
    if (listener != null) listener.onConnected(status_code, message);
  }


  public void onConnectionStatus(String method, int status_code, String statusline) {
    if (listener != null) listener.onConnectionStatus(method, status_code, statusline);
  }


  public void onDisconnected(int status_code, String message) {
    if (listener != null) listener.onDisconnected(status_code, message);
  }


  public void onEndTransfer(int direction) {
    if (listener != null) listener.onEndTransfer(direction);
  }


  public void onError(int status_code, String message) {
    if (listener != null) listener.onError(status_code, message);
  }


  public void onHeader(String key, String value) {
    if (listener != null) listener.onHeader(key, value);
  }


  public void onRedirect(String location, boolean[] follow) {
    if (listener != null) listener.onRedirect(location, follow);
  }


  public void onSetCookie(String name, String value, String expires, String domain, String path,
      boolean secure) {
    if (listener != null) listener.onSetCookie(name, value, expires, domain, path, secure);
  }


  public void onStatus(String version, int status_code, String statusline) {
    if (listener != null) listener.onStatus(version, status_code, statusline);
  }


  public void onStartTransfer(int direction) {
    if (listener != null) listener.onStartTransfer(direction);
  }


  public void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] data) {
    if (listener != null) listener.onTransfer(direction, bytesTransferred, percentDone, data);
  }


  public void onText(String text) {
    if (listener != null) listener.onText(text);
  }


  public void onRecordData(byte[] certificate, String subject, String issuer, String comment,
      boolean[] accepted) {
    if (listener != null) listener.onRecordData(certificate, subject, issuer, comment, accepted);
  }
}
