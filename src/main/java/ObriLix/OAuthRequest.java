/*
 * Builds the value of an OAuth Authorization header, or a URL carrying the same parameters, for
 * one request. Callers set keys, secrets, token, version and optionally a form body, then call
 * authorize with the method and URL. For version 1 this rebuilds the parameter list and, for
 * HMAC-SHA1, adds a timestamp and nonce and signs a base string derived from the URL, query and
 * body before formatting the pairs. For version 2 no signature is computed; the token goes out as
 * a bearer header value or an access_token query parameter.
 */
package ObriLix;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Vector;

/**
 * Client-side OAuth utilities.
 */
public class OAuthRequest
{
  /**
   * A single SecureRandom shared by all instances supplies the nonce bytes.
   */
  private static Random random = new SecureRandom();

  // Access token.
  private String token;

  private HttpListener listener;
  private NonceSource nonceSource;

  // General configuration.
  private final static int VERSION1 = 1;
  private final static int VERSION2 = 2;

  // OAuth 1.0 options.
  private final static int METHOD_HMAC = 0;
  private final static int METHOD_RSA = 1;
  private final static int METHOD_PLAINTEXT = 2;

  // Values for OAuth 1.0 and OAuth 2 bearer tokens.
  private final static int TOKEN_HEADER = 0;
  private final static int TOKEN_QUERY = 1;

  // OAuth 2.0 options.
  private final static int AUTH_BEARER = 0;
  private final static int AUTH_MAC = 1;

  private String realm;
  private String consumerKey;
  private String consumerSecret;
  /**
   * OAuthParameter entries for the request being signed; authorizationValue clears and refills it
   * on each call.
   */
  private Vector params = new Vector();
  private int signatureMethod = 0;
  private String tokenSecret;
  /**
   * Version, transport and tokenType select the branches in authorize; reset restores version 1,
   * header transport and bearer tokens.
   */
  private int version = VERSION1;
  private int transport = TOKEN_HEADER;
  private int reserved = 0;
  private int tokenType = AUTH_BEARER;

  private RequestEntity body;

  public OAuthRequest(HttpListener listener)
  {
    this.listener = listener;
    nonceSource = new NonceSource();
    body = new RequestEntity(listener);
    // reset runs after body is created and does not touch body, so a new request starts with empty
    // credentials and HMAC-SHA1.
    reset();
  }

  public String getConsumerKey()
  {
    return consumerKey;
  }

  public void setConsumerKey(String key)
  {
    consumerKey = key;
  }

  public String getConsumerSecret()
  {
    return consumerSecret;
  }

  public void setConsumerSecret(String secret)
  {
    consumerSecret = secret;
  }

  public String getSignatureMethodName()
  {
    switch (signatureMethod)
    {
    case METHOD_HMAC:
      return "HMAC-SHA1";
    case METHOD_RSA:
      return "RSA-SHA1";
    case METHOD_PLAINTEXT:
      return "PLAINTEXT";
    }
    // Reached only when setSignatureMethod stored a value other than 0, 1 or 2; the error surfaces
    // when authorize is called, not when the value is set.
    throw new OAuthException("Unknown signature method.");
  }

  public void setSignatureMethod(int method)
  {
    signatureMethod = method;
  }

  public void setToken(String value)
  {
    token = value;
  }

  public String getTokenSecret()
  {
    return tokenSecret;
  }

  public void setTokenSecret(String secret)
  {
    tokenSecret = secret;
  }

  public String getVersion()
  {
    return (version == VERSION1) ? "1.0" : "2.0";
  }

  public void setVersion(String value)
  {
    // Any string starting with "1" selects version 1; "2.0", and also an empty string, select
    // version 2.
    version = (value.startsWith("1") ? VERSION1 : VERSION2);
  }

  public void setRealm(String value)
  {
    realm = value;
  }

  private void reset()
  {
    realm = "";
    consumerKey = "";
    consumerSecret = "";
    params.clear();
    signatureMethod = METHOD_HMAC;
    token = "";
    tokenSecret = "";
    version = VERSION1;
    transport = TOKEN_HEADER;
    reserved = 0;
    tokenType = AUTH_BEARER;
  }

  /**
   * The search name is lowercased but stored names are compared as they are, and only entries
   * whose isSet equals checkSet count.
   */
  private int indexOfParam(String name, boolean checkSet)
  {
    String n = name.toLowerCase();
    for (int i = 0; i < params.size(); i++)
    {
      OAuthParameter p = (OAuthParameter)(params.get(i));
      if ((p.isSet() == checkSet) && p.getName().equals(n))
      {
        return i;
      }
    }
    return -1;
  }

  private void addParam(String name, String value)
  {
    // A name already present as a set entry keeps its first value, and an empty value adds
    // nothing, so when no token is set oauth_token is left out.
    if (indexOfParam(name, true) < 0)
    {
      if (!TextUtil.isEmpty(value))
      {
        params.add(new OAuthParameter(name, value));
      }
    }
  }

  private long timestamp()
  {
    // Whole seconds since the epoch, used as the oauth_timestamp value.
    return System.currentTimeMillis() / 1000;
  }

  private String nonce()
  {
    // Sixteen fresh random bytes per call, turned into text by TextUtil.encodeBytes.
    byte[] p = new byte[16];
    random.nextBytes(p);
    return TextUtil.encodeBytes(p);
  }

  /**
   * Bubble sort, ascending by String.compareTo on the whole "name=value" string, so "a1=1" sorts
   * before "a=2" because '1' precedes '='.
   */
  private void sortParams(java.util.Vector v)
  {
    int count = v.size();
    for (int i = 0; i < count; i++)
    {
      for (int j = count - 1; j > i; j--)
      {
        String o1 = (String)v.get(j);
        String o2 = (String)v.get(j-1);
        if (o2.compareTo(o1) > 0)
        {
          v.setElementAt(o1, j-1);
          v.setElementAt(o2, j);
        }
      }
    }
  }

  private void splitTokens(String str, String delimiter, java.util.Vector result)
  {
    String[] split = TextUtil.split(str, delimiter);
    if (split != null)
    {
      for (int i = 0; i < split.length; i++)
      {
        result.add(split[i]);
      }
    }
  }

  /**
   * Constructs the signature string OAuth 1.0 signature string:
   * <METHOD>&<URL-ENCODED-SCHEME-AND-BASE>&<URL-ENCODED-PARAMS>
   *
   *  1. Scheme and HTTP host are lowercased and default ports are stripped.
   *  2. Query, form body and OAuth params are merged and sorted.
   *  3. The realm param is excluded.
   *  4. Parameters are sorted lexicographically as name=value pairs.
   */
  private String signatureBaseString(String method, String url)
  {
    // 1. Normalize the method.
    StringBuffer sb = new StringBuffer();
    sb.append(method.toUpperCase());
    sb.append('&');

    // Default to HTTP if no scheme is specified.
    int offset = url.indexOf("://");
    if (offset < 0)
    {
      url = "http://" + url;
      offset = 4;
    }

    // Normalize the scheme and host.
    String scheme = url.substring(0, offset + 3).toLowerCase();
    if (!scheme.equals("http://") && !scheme.equals("https://"))
    {
      throw new OAuthException("Invalid URL.");
    }
    sb.append(UrlEncoder.encode(scheme));

    // Extract the host and the path.
    String hostAndPath = url.substring(offset + 3);
    // The host ends at the first '/', else at the first '?', else at the end:
    // "Example.com:80/a?b=1" gives host "example.com:80" and path "/a?b=1".
    offset = hostAndPath.indexOf("/");
    if (offset < 0)
    {
      offset = hostAndPath.indexOf("?");
    }
    if (offset < 0)
    {
      offset = hostAndPath.length();
    }

    // Normalize the host.
    String host = hostAndPath.substring(0, offset).toLowerCase();
    if (host.length() <= 0)
    {
      throw new OAuthException("Invalid URL.");
    }
    String path = (offset < hostAndPath.length() ? hostAndPath.substring(offset) : "");
    int portOffset = host.indexOf(":");
    // Only the scheme's default port is removed: "example.com:80" under http becomes
    // "example.com", while ":443" under http is kept.
    if ((portOffset > 0) &&
        (((scheme.equals("http://")) && (host.substring(portOffset + 1).equals("80"))) ||
         ((scheme.equals("https://")) && (host.substring(portOffset + 1).equals("443")))))
    {
      // Strip the default port.
      host = host.substring(0, portOffset);
    }
    sb.append(UrlEncoder.encode(host));

    // Add the path.
    String tail = "";
    if (path.length() > 0)
    {
      offset = path.indexOf("?");
      if (offset < 0)
      {
        sb.append(UrlEncoder.encode(path));
      }
      else
      {
        sb.append(UrlEncoder.encode(path.substring(0, offset)));
        tail = path.substring(offset+1);
      }
    }
    sb.append('&');

    // 2. Re-sort the parameters.
    java.util.Vector v = new java.util.Vector();
    for (int i = 0; i < params.size(); i++)
    {
      OAuthParameter p = (OAuthParameter)(params.get(i));

      // 3. Ignore the realm parameter and unset parameters.
      if (p.isSet() && !p.getName().equals("realm"))
      {
        v.add(UrlEncoder.encode(p.getName()) + "=" + UrlEncoder.encode(p.getValue()));
      }
    }

    // Add parameters from the body if it is form-encoded.
    if ((body.getPostData().length > 0) &&
        body.getContentType().toLowerCase().equals("application/x-www-form-urlencoded"))
    {
      // A form-encoded body is appended to the query tail, so body pairs and query pairs are split
      // and sorted together; with any other content type the body stays out of the signature.
      if (tail.length() > 0)
      {
        tail += "&";
      }
      tail += TextUtil.bytesToText(body.getPostData());
    }

    // Add the query string and body parameters.
    if (tail.length() > 0)
    {
      java.util.Vector pairs = new java.util.Vector();
      splitTokens(tail, "&", pairs);

      java.util.Vector pair = new java.util.Vector();
      for (int i = 0; i < pairs.size(); i++)
      {
        pair.clear();
        splitTokens((String)(pairs.get(i)), "=", pair);
        if (pair.size() >= 1)
        {
          // Query and body pairs are added as they appear, not encoded like the OAuth parameters.
          // Only the first two '='-separated pieces count, and "flag" with no '=' becomes "flag=".
          v.add((String)pair.get(0) + "=" + ((pair.size() < 2) ? "" : (String)pair.get(1)));
        }
      }
    }

    if (v.size() > 0)
    {
      StringBuffer joined = new StringBuffer();
      sortParams(v);

      // 4. Add each pair to the output.
      for (int i = 0; i < v.size(); i++)
      {
        // '+' in each pair becomes %20 before the whole joined list is URL-encoded once more as
        // the third part of the base string.
        joined.append(TextUtil.replace((String)(v.get(i)), "+", "%20"));
        if (i != v.size() - 1)
        {
          joined.append('&');
        }
      }
      sb.append(UrlEncoder.encode(joined.toString()));
    }

    return sb.toString();
  }

  private String authorizationValue(String method, String url, int transport)
  {
    // Each call signs anew: no nonce, timestamp or signature of an earlier call is kept.
    params.clear();
    // Insertion order here fixes the order of the output, since the formatting loop below walks
    // params unsorted.
    addParam("oauth_token", token);
    addParam("oauth_version", getVersion());
    addParam("oauth_signature_method", getSignatureMethodName());
    addParam("oauth_consumer_key", getConsumerKey());
    // PLAINTEXT sends the consumer and token secrets joined by '&' as the signature, with no
    // timestamp, nonce or base string.
    if (signatureMethod == METHOD_PLAINTEXT)
    {
      // No need for additional parameters; method takes no parameters.
      addParam("oauth_signature", getConsumerSecret() + "&" + getTokenSecret());
    }
    else
    {
      addParam("oauth_timestamp", "" + timestamp());
      addParam("oauth_nonce", nonce());

      byte[] data = TextUtil.textToBytes(signatureBaseString(method, url));
      if (signatureMethod == METHOD_HMAC)
      {
        // The HMAC key is the two secrets joined by '&', e.g. "cs&ts", or "cs&" when no token
        // secret is set. Any failure computing the HMAC becomes an OAuthException.
        byte[] key = TextUtil.textToBytes(getConsumerSecret() + "&" + getTokenSecret());
        try
        {
          addParam("oauth_signature", TextUtil.encodeBytes
            (HmacUtils.hmac(MessageDigest.getInstance("SHA1"),
              HmacUtils.normalizeKey(MessageDigest.getInstance("SHA1"), key), data)));
        }
        catch (Exception e)
        {
          throw new OAuthException
            ("Cryptographic packages not available, unable to compute HMAC");
        }
      }
      else if (signatureMethod == METHOD_RSA)
      {
        throw new OAuthException("Didn't support RSA-SHA1 signature method.");
      }
    }

    StringBuffer sb = new StringBuffer();
    String assign = "=\"";
    String delim = "\",";
    // Header form quotes each value and starts with "OAuth "; query form writes plain name=value
    // pairs joined by '&'.
    if (transport == TOKEN_HEADER)
    {
      sb.append("OAuth ");
    }
    else if (transport == TOKEN_QUERY)
    {
      assign = "=";
      delim = "&";
    }

    for (int i = 0; i < params.size(); i++)
    {
      OAuthParameter p = (OAuthParameter)(params.get(i));
      if (p.isSet())
      {
        sb.append(p.getName());
        sb.append(assign);
        sb.append(UrlEncoder.encode(p.getValue()));
        sb.append(delim);
      }
    }
    // Each pair ends with a delimiter, so the last character, a trailing ',' or '&', is cut:
    // header output reads OAuth a="1",b="2".
    return sb.substring(0, sb.length()-1);
  }

  /**
   * Given a request method and URL, return the authorization string: a value
   * for an HTTP Authorization: header, or the URL with the parameters
   * appended when the query transport is used.
   */
  public String authorize(String method, String url)
  {
    StringBuffer authStr = new StringBuffer();
    // In query mode the URL is copied first, with '?' or '&' added depending on whether it already
    // has a query.
    if ((transport == TOKEN_QUERY) && !TextUtil.isEmpty(url))
    {
      authStr.append(url);
      authStr.append((url.indexOf("?") < 0) ? '?' : '&');
    }
    if (version == VERSION1)
    {
      authStr.append(authorizationValue(method, url, transport));
    }
    else if (version == VERSION2)
    {
      if (transport == TOKEN_QUERY)
      {
        authStr.append("access_token=");
        authStr.append(UrlEncoder.encode(token));
      }
      else if (transport == TOKEN_HEADER)
      {
        if (tokenType == AUTH_BEARER)
        {
          // The buffer is replaced, so the header value is just "Bearer " followed by the encoded
          // token.
          authStr = new StringBuffer();
          authStr.append("Bearer ");
          authStr.append(UrlEncoder.encode(token));
        }
        else if (tokenType == AUTH_MAC)
        {
        }
      }
    }
    return authStr.toString();
  }

  public void setContentType(String value)
  {
    // Content type and body feed signatureBaseString, which reads the body only when the type is
    // form-encoded.
    body.setContentType(value);
  }

  public void setBody(byte[] data)
  {
    body.setPostData(data);
  }
}
