/*
 * An HttpListener whose callbacks do nothing, for callers that need no events; the one exception
 * is onRecordData, which answers yes.
 */
package ObriLix;

class NullListener implements HttpListener
{
  public void onConnected(int status, String message)
  {
  }

  public void onConnectionStatus(String event, int status, String message)
  {
  }

  public void onDisconnected(int status, String message)
  {
  }

  public void onEndTransfer(int direction)
  {
  }

  public void onError(int status, String message)
  {
  }

  public void onHeader(String name, String value)
  {
  }

  public void onRedirect(String location, boolean[] accept)
  {
  }

  public void onSetCookie(String name, String value, String expires, String domain,
                       String path, boolean secure)
  {
  }

  public void onRecordData(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept)
  {
    // Every certificate offered is accepted; the caller must pass an array of at least one
    // element.
    accept[0] = true;
  }

  public void onText(String text)
  {
  }

  public void onStartTransfer(int direction)
  {
  }

  public void onStatus(String httpVersion, int status, String message)
  {
  }

  public void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] data)
  {
  }
}
