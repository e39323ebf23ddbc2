package ObriLix;

/**
 * Name and value start out as empty strings rather than null; attributes stay null until they are
 * set.
 */
class NameValuePair {

  String name = "";
  String value = "";
  DefaultBlock attributes = null;

  NameValuePair() {
  }

  NameValuePair(String name, String value) {
    this.name = CodecUtil.nullToEmpty(name);
    this.value = CodecUtil.nullToEmpty(value);
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /**
   * Adds the text of a continuation line to the value.
   */
  public void appendValue(String value) {
    this.value += value;
  }

  /** Header names compare without regard to case. */
  public boolean matchesName(String name) {
    return this.name.equalsIgnoreCase(name);
  }
}
