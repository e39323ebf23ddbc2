package ObriLix;

/**
 * Name and value start out as empty strings rather than null; attributes stay null until they are
 * set.
 */
class NameValuePair {

  String name = "";
  String value = "";
  DefaultBlock attributes = null;
}
