package ObriLix;

/**
 * OAuth helpers: percent-encoding (RFC 3986) and the Authorization header of a request.
 */
public class UrlEncoder
{
  private static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

  /**
   * Percent-encodes the UTF-8 bytes of value; only A-Z, a-z, 0-9 and "-._~" stay as they are.
   */
  public static String encode(String value)
  {
    byte[] b = TextUtil.getUtf8Bytes(value);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < b.length; i++)
    {
      int c = b[i] & 0xff;
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ||
          c == '-' || c == '.' || c == '_' || c == '~')
      {
        sb.append((char)c);
      }
      else
      {
        sb.append('%');
        sb.append(HEX[c >> 4]);
        sb.append(HEX[c & 0x0f]);
      }
    }
    return sb.toString();
  }

  /**
   * Returns the Authorization header value for method and url, signed with the settings in config.
   */
  public static String buildAuthorizationHeader(OAuthConfig config, String method, String url)
  {
    OAuthRequest oauth = new OAuthRequest(null);
    oauth.setConsumerKey(config.getClientId());
    oauth.setConsumerSecret(config.getClientSecret());
    oauth.setToken(config.getToken());
    oauth.setTokenSecret(config.getTokenSecret());
    oauth.setVersion(config.getVersion());
    oauth.setSignatureMethod(config.getSignMethod());
    oauth.setRealm(config.getRealm());
    oauth.setContentType(config.getContentType());
    oauth.setBody(TextUtil.getUtf8Bytes(config.getPostData()));
    return oauth.authorize(method, url);
  }
}
