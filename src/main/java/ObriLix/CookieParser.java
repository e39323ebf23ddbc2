package ObriLix;

import java.util.Vector;

/**
 * One "name=value" item of a Set-Cookie header, and the static parser that splits the header into
 * such items. The first item is the cookie itself, the rest are its attributes.
 */
public class CookieParser
{
  private String name;
  private String value;

  public CookieParser(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  /**
   * Splits on ';' only, because an expires date contains ','. An item without '=' (such as
   * "secure") gets an empty value; empty items are skipped.
   */
  public static Vector parse(String text)
  {
    Vector items = new Vector();
    if (text == null)
      return items;
    String[] parts = CodecUtil.split(text, ";", true);
    for (int i = 0; i < parts.length; i++)
    {
      String part = parts[i].trim();
      if (part.length() == 0)
        continue;
      int eq = part.indexOf('=');
      if (eq < 0)
        items.addElement(new CookieParser(part, ""));
      else
        items.addElement(new CookieParser(part.substring(0, eq).trim(), part.substring(eq + 1).trim()));
    }
    return items;
  }

  /**
   * The value of the first attribute with the given name, ignoring case, or "" when there is none.
   */
  public static String findValue(Vector items, String name)
  {
    for (int i = 1; i < items.size(); i++)
    {
      CookieParser item = (CookieParser) items.elementAt(i);
      if (item.name.equalsIgnoreCase(name))
        return item.value;
    }
    return "";
  }

  /** Whether an attribute with the given name, ignoring case, is present. */
  public static boolean hasAttribute(Vector items, String name)
  {
    for (int i = 1; i < items.size(); i++)
    {
      if (((CookieParser) items.elementAt(i)).name.equalsIgnoreCase(name))
        return true;
    }
    return false;
  }
}
