package ObriLix;

/**
 * Proxy server settings, with user credentials that are turned into a Basic
 * <code>Authorization</code> value.
 */
public class ProxyConfig extends AbstractToken {

  /**
   * The value for the <code>Authorization</code> header sent to the proxy.
   * <p>
   * It is rebuilt from the user name and password while the auth type is Basic (0), and can be set
   * explicitly with {@link #setAuthorization(java.lang.String)}.
   * </p>
   */
  public String authorization;

  private String password;
  private int port;
  private String host;
  private int mode;
  private String userName;
  private int authType;
  private boolean autoDetect;

  /**
   * Creates a <code>ProxyConfig</code> object.
   *
   */
   public ProxyConfig()
   {
      authorization = "";
      password = "";
      port = 80;
      host = "";
      mode = 0;
      userName = "";
      authType =0;
      autoDetect = false;
   }

  /**
   * Creates a <code>ProxyConfig</code> object for the given host and port, without credentials.
   *
   * @param host host name or IP address of the proxy server.
   * @param port port number on the proxy server.
   */
  public ProxyConfig(String host, int port)
  {
    this(host, port, "","",0, false);
  }

  /**
   * Creates a <code>ProxyConfig</code> object.
   *
   * @param host host name or IP address of the proxy server.
   * @param port port number on the proxy server.
   * @param userName user name for authentication.
   * @param password password for authentication.
   * @param mode mode value.
   * @param autoDetect whether automatic proxy detection is requested; must be false.
   */
  public ProxyConfig(String host, int port, String userName, String password, int mode, boolean autoDetect)
  {
    authorization = "";
    this.password = "";
    this.port = 80;
    this.host = "";
    this.mode = 0;
    this.userName = "";
    authType = 0;
    this.autoDetect = false;
    setHost(host);
    setPassword(password);
    setPort(port);
    setMode(mode);
    setUserName(userName);
    setAutoDetect(autoDetect);
  }

  /**
   * Returns the authentication type; <code>0</code> is Basic.
   *
   * @return the authentication type.
   */
  public int getAuthType()
  {
    return authType;
  }

  /**
   * Returns the value of the authorization header sent to the proxy server.
   *
   * @return the authorization value.
   */
  public String getAuthorization() {
      return authorization;
  }

  /**
   * Returns the password used to authenticate with the proxy server.
   *
   * @return the password.
   */
  public String getPassword() {
      return password;
  }

  /**
   * Returns the port number on the proxy server.
   *
   * @return the port number.
   */
  public int getPort() {
      return port;
  }

  /**
   * Returns the host name or IP address of the proxy server.
   *
   * @return the host name or IP address.
   */
  public String getHost() {
      return host;
  }

  /**
   * Returns the mode value.
   *
   * @return the mode value.
   */
  public int getMode() {
      return mode;
  }

  /**
   * Returns the user name used to authenticate with the proxy server.
   *
   * @return the user name.
   */
  public String getUserName() {
      return userName;
  }

  /**
   * Sets the authentication type and clears the authorization value, password and user name.
   *
   * @param authType the authentication type; <code>0</code> is Basic.
   */
  public void setAuthType(int authType) {
      this.authType = authType;
      authorization = "";
      password = "";
      userName = "";
  }

  /**
   * Sets the authorization value explicitly.
   *
   * @param authorization the value of the authorization header; <code>null</code> is stored as an empty string.
   */
  public void setAuthorization(String authorization)  {
      this.authorization = authorization != null ? authorization : "";
      // Type 2 stops the user name and password setters from rebuilding this value.
      authType = 2;
  }

  /**
   * Sets the password used to authenticate with the proxy server.
   *
   * @param password the password.
   */
  public void setPassword(String password)  {
      this.password = CodecUtil.nullToEmpty(password);
      updateAuthorization();
  }

  /**
   * Sets the port number on the proxy server.
   *
   * @param port the port number.
   */
  public void setPort(int port) {
      this.port = port;
  }

  /**
   * Sets the host name or IP address of the proxy server.
   *
   * @param host the host name or IP address; <code>null</code> is stored as an empty string.
   */
  public void setHost(String host)  {
      this.host = host != null ? host : "";
  }

  /**
   * Sets the mode value.
   *
   * @param mode the mode value.
   */
  public void setMode(int mode) {
      this.mode = mode;
  }

  /**
   * Sets the user name used to authenticate with the proxy server.
   *
   * @param userName the user name.
   */
  public void setUserName(String userName)  {
      this.userName = CodecUtil.nullToEmpty(userName);
      updateAuthorization();
  }

  /**
   * Sets whether automatic proxy detection is used.
   *
   * @param autoDetect whether automatic proxy detection is used.
   * @throws ObriLixException with code 702 if <code>autoDetect</code> is true, since the feature is not available.
   */
  public void setAutoDetect(boolean autoDetect)  {
    if (autoDetect)
    {
        throw new ObriLixException(702, String.valueOf((new StringBuffer("Automatic proxy detection functionality is not available in ")).append(PlatformConstants.platformName()).append(".")));
    }
    else
    {
        this.autoDetect = autoDetect;
        return;
    }
  }

  private void updateAuthorization() {
        // Without both a user name and a password the value stays empty.
        if (userName.length() == 0 || password.length() == 0)
            authorization = "";
        else switch (authType) {
        case 0:
            // Builds "Basic " followed by the user:password pair passed through codec 1.
            authorization = String.valueOf((new StringBuffer("Basic ")).append(String.valueOf(CodecUtil.encodeToLine(1, String.valueOf((new StringBuffer(String.valueOf(userName))).append(":").append(password))))));
            break;
        default:
            break;
        }
  }

  public Object clone() {
      return super.clone();
  }


}
