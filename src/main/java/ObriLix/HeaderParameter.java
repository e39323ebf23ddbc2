package ObriLix;

/**
 * Encapsulates a name/value pair.
 */
public class HeaderParameter extends ParsedParameter {
  private String name = "";
  private String value = "";
  private boolean noValue = false;
  private int index = -1;

  /**
   * Constructs a property from a string.
   * A string of the form <code>NAME</code> will define a name-only
   * property (no value) whereas a string of the form
   * <code>NAME=VALUE</code> will define a name/value pair.
   * This constructor will not unescape strings.
   *
   * @param s the name/value string.
   */
  public HeaderParameter(String s) {
    this(s, false);
  }

  /**
   * Constructs a parameter from a string.
   * A string of the form <code>NAME</code> will define a name-only
   * parameter (no value) whereas a string of the form
   * <code>NAME=VALUE</code> will define a name/value pair.
   *
   * @param s       the name/value string.
   * @param unescape if true, unescape strings.
   */
  public HeaderParameter(String s, boolean unescape) {
    super(s, unescape);
    if (s != null && s.length() != 0) {

      // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c".
      int i = s.indexOf("=");
      if (i == -1) {
        noValue = true;
        name = s.trim();

      } else {
        name = s.substring(0, i).trim();
        // A trailing '=' with nothing after it leaves the value as the empty string.
        if(i < s.length() - 1)
          value = s.substring(i+1).trim();

        if(value.startsWith("\"")) {
          int len = value.length();
          // A missing closing quote is tolerated: only the opening quote is then removed. A lone
          // quote is not its own closing quote and gives an empty value.
          if(len > 1 && value.charAt(len-1) == '\"')
            len--;

          value = value.substring(1, len);

          if (unescape) {
            StringBuffer sb = new StringBuffer();
            for (int z = 0; z < value.length(); z++) {
              // A backslash as the last character is kept as is; \r, \n and \t are translated, and
              // any other escaped character is kept without its backslash.
              if (value.charAt(z) == '\\' && z + 1 < value.length()) {
                z++;
                if (value.charAt(z) == 'r')
                  sb.append('\r');
                else if (value.charAt(z) == 'n')
                  sb.append('\n');
                else if (value.charAt(z) == 't')
                  sb.append('\t');
                else
                  sb.append(value.charAt(z));
              } else {
                sb.append(value.charAt(z));
              }
            }
            value = sb.toString();
          }
        }
      }

      // A name of the form NAME[INDEX] carries an index
      i = name.indexOf("[");
      if (i != -1) {
        int j = name.indexOf("]", i);
        // A missing ']' makes the index run to the end of the name, e.g. "p[3" gives index 3.
        if (j < 0)
          j = name.length();
		
        // Empty brackets, as in "p[]" or "p[", leave the index at -1.
        if(j != i + 1)
          index = Integer.parseInt(name.substring(i+1, j));

        // Text after ']' is kept, so "a[2]b" becomes name "ab" with index 2.
        name = name.substring(0, i) + (j==name.length() ? "": name.substring(j+1));
      }
    }
  }

  /**
   * Checks whether the parameter has a value.
   *
   * @return true if the parameter has no value.
   */
  public boolean isNoValue() {
    return noValue;
  }

  /**
   * Checks whether the parameter's name is equal to a specific string
   * (case insensitive).
   *
   * @param s the string to be matched.
   * @return true if the parameter's name equals the string (ignoring case).
   */
  public boolean nameEquals(String s) {
    return CodecUtil.equalsIgnoreCaseString(name, s);
  }

  /**
   * Returns the parameter's name.
   *
   * @return the parameter's name.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the parameter's value.
   *
   * @return the parameter's value.
   */
  public String getValue() {
    return value;
  }

  /**
   * Returns the parameter's value.
   *
   * @return the parameter's value.
   */
  public String getRawValue() {
	  return value;
  }

  /**
   * Returns the parameter's boolean value.
   *
   * @return the parameter's boolean value.
   * @throws AuthException if the value could not be converted to a boolean.
   */
  public boolean getBooleanValue() {
    // Only 1/yes/true and 0/no/false are accepted, ignoring case and surrounding spaces.
    String s = value.toLowerCase().trim();
    if(s.equals("1") || s.equals("yes") || s.equals("true"))
      return true;
    else if(s.equals("0") || s.equals("no") || s.equals("false"))
      return false;
    else
      throw new AuthException(202, "Error parsing boolean value \""+name+"\": ["+value+"]");
  }

  /**
   * Returns the parameter's integer value.
   *
   * @return the parameter's integer value.
   * @throws AuthException if the value could not be converted to an integer.
   */
  public int getIntValue() {
    String v = value.toLowerCase().trim();
    try {
      // A "0x" prefix selects hex, so "0x1F" gives 31; otherwise decimal is parsed.
      if(v.startsWith("0x"))
        return (int)CodecUtil.parseHexInt(v.substring(2));
      return Integer.parseInt(v);
    } catch (Exception e) {
      // All parse failures, including overflow, become AuthException code 202.
      throw new AuthException(202, "Error parsing integer value \""+name+"\": ["+value+"]");
    }
  }

  /**
   * Returns the parameter's long value.
   *
   * @return the parameter's long value.
   * @throws AuthException if the value could not be converted to a long.
   */
  public long getLongValue() {
    String v = value.toLowerCase().trim();
    try {
      if(v.startsWith("0x"))
        return CodecUtil.parseHexLong(v.substring(2));
      return Long.parseLong(v);
    } catch (Exception e) {
      throw new AuthException(202, "Error parsing long value \""+name+"\": ["+value+"]");
    }
  }
}
