package ObriLix;

/**
 * Receives the values JsonXPathParser reads.
 */
public interface ResponseListener
{
  public void onData(byte[] data);

  public void onHeader(String name);

  public void onError(int code, String message);

  public void onWarning(String value);

  public void onStatus(String name);
}
