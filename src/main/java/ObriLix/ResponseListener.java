/*
 * Callback interface: an implementer receives names, string bytes, primitive text, value ends and
 * error codes.
 */
package ObriLix;

/**
 * Receives the values JsonXPathParser reads.
 */
public interface ResponseListener
{
  public void onString(byte[] data);

  public void onValueEnd(String name);

  public void onError(int code, String message);

  public void onPrimitive(String value);

  public void onName(String name);
}
