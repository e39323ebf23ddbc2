package ObriLix;

class NullListener implements Listener
{
  public void onCode(int status, String code)
  {
  }

  public void onNamedCode(String name, int status, String code)
  {
  }

  public void onMessage(int status, String message)
  {
  }

  public void onStatus(int status)
  {
  }

  public void onWarning(int status, String message)
  {
  }

  public void onPair(String name, String token)
  {
  }

  public void onFlag(String flag, boolean[] ignore)
  {
  }

  public void onRecord(String bitsize, String fp, String issuer, String serial,
                       String subject, boolean self)
  {
  }

  public void onVerify(byte[] rawData, String algName, String curName, String data, boolean[] isvalid)
  {
    isvalid[0] = true;
  }

  public void onText(String text)
  {
  }

  public void onCount(int count)
  {
  }

  public void onNamedMessage(String name, int status, String message)
  {
  }

  public void onBlock(int asn1Tag, long tag, int contentLen, byte[] tlvData)
  {
  }
}
