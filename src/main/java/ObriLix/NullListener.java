package ObriLix;

class NullListener implements HttpListener
{
  public void setStatus(int status, String code)
  {
  }

  public void notifyRequestLine(String name, int status, String code)
  {
  }

  public void notifyStatusChange(int status, String message)
  {
  }

  public void onComplete(int status)
  {
  }

  public void setStatusIfEnabled(int status, String message)
  {
  }

  public void addHeader(String name, String token)
  {
  }

  public void handleAuthRequest(String flag, boolean[] ignore)
  {
  }

  public void addCookie(String bitsize, String fp, String issuer, String serial,
                       String subject, boolean self)
  {
  }

  public void onRecordData(byte[] rawData, String algName, String curName, String data, boolean[] isvalid)
  {
    isvalid[0] = true;
  }

  public void onText(String text)
  {
  }

  public void startRecording(int count)
  {
  }

  public void setVersionStatus(String name, int status, String message)
  {
  }

  public void recordData(int asn1Tag, long tag, int contentLen, byte[] tlvData)
  {
  }
}
