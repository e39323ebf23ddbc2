package ObriLix;

/**
 * Component base of JsonXPathParser: the sync lock, charset, last error and config properties of
 * CryptoProvider under the names the parser uses.
 */
public class HeaderRecorder extends CryptoProvider
{
  public HeaderRecorder(Object syncObj)
  {
    super(syncObj);
  }

  public void setCharset(String value)
  {
    setEncoding(value);
  }

  public void setLastException(Exception value)
  {
    setError(value);
  }
}
