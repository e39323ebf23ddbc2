/*
 * Holds one cookie's name, value and attributes, built directly by the constructors or from a
 * header string through parse. parse takes the name and value from the first pair CookieParser
 * returns, and the expires, domain, path and secure attributes from the rest of that list. Two
 * cookies are equal when name, domain and path all match; a String compares against the name
 * alone.
 */
package ObriLix;

import java.util.Vector;

/**
 * Holds a browser cookie.
 */
public class Cookie extends AbstractToken
{
  private String name;
  private String value;
  private String expires;
  private String domain;
  private String path;
  private boolean secure;
  private boolean session;

  /**
   * Returns null when CookieParser yields no pairs. A parsed cookie is always marked non-session,
   * whether or not an expires attribute was found.
   */
  public static Cookie parse(String cookieStr)
  {
    java.util.Vector nameValues = CookieParser.parse(cookieStr);
    if (nameValues.size() > 0)
    {
      CookieParser nv = (CookieParser)(nameValues.elementAt(0));
      String name = nv.getName();
      String value = nv.getValue();
      String expires = CookieParser.findValue(nameValues, "expires");
      String domain = CookieParser.findValue(nameValues, "domain");
      String path = CookieParser.findValue(nameValues, "path");
      boolean secure = CookieParser.hasAttribute(nameValues, "secure");
      return new Cookie(name, value, expires, domain, path, secure, false);
    }
    return null;
  }

  /**
   * Session cookie default.
   */
  public Cookie()
  {
    // Empty strings, not null, stand for unset fields, so equals can call name.equals on cookies
    // built this way without a null check.
    this("", "", "", "", "", false, true);
  }

  /**
   * Session cookie auto-specify.
   */
  public Cookie(String name, String value)
  {
    this(name, value, "", "", "", false, true);
  }

  public Cookie(String name, String value, String expires, String domain,
                String path, boolean secure, boolean session)
  {
    this.name = name;
    this.value = value;
    this.expires = expires;
    this.domain = domain;
    this.path = path;
    this.secure = secure;
    this.session = session;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  public String getExpires()
  {
    return expires;
  }

  public String getDomain()
  {
    return domain;
  }

  public String getPath()
  {
    return path;
  }

  public boolean isSecure()
  {
    return secure;
  }

  public boolean isSession()
  {
    return session;
  }

  /**
   * Value and expiry take no part in the comparison: "a=1" and "a=2" with the same domain and path
   * are equal.
   */
  public boolean equals(Object param)
  {
    if (param instanceof String)
    {
      return name.equals(param);
    }
    else if (param instanceof Cookie)
    {
      Cookie c = (Cookie)param;
      return (name.equals(c.name) &&
              domain.equals(c.domain) &&
              path.equals(c.path));
    }
    else
    {
      return super.equals(param);
    }
  }

  public int hashCode()
  {
    return super.hashCode();
  }

  public String toString()
  {
    return String.valueOf(new StringBuffer(String.valueOf(name)).append("=").append
      (value));
  }

  public Object clone()
  {
    return super.clone();
  }
}
