/*
 * Callback interface through which a component reports status, events, warnings and failures with
 * their error codes, and parsed items such as name/value pairs, flag sets, records, raw data, and
 * lines or messages of text.
 */
package ObriLix;

public interface ProtocolEventListener {
  public void onStatus(int level, String message);

  public void onEvent(String host, int errorCode, String message);

  public void onWarning(int errorCode, String message);

  public void onFailure(int errorCode, String message);

  public void onPair(String name, String value);

  public void onFlags(String name, boolean[] flags);

  public void onRecord(String name, String type, String value, String comment,
      String flags, boolean truncated);

  public void onRecordEvent(String name, int errorCode, String message);

  public void onData(byte[] data);

  public void onText2(String text);

  public void onLine(String text);

  public void onMessage(String text);
}
