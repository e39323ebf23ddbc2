package ObriLix;

class ForwardingHandler2 extends JsseSslProvider
{
  private final FirewallClient delegate;

  ForwardingHandler2(FirewallClient delegate, ScriptRecorder sink, Object flag)
  {
    super(sink, flag);
    this.delegate = delegate;
  }

  public void onInput(byte[] data, String file, String fileType, String password, boolean[] result)
  {
    delegate.onAuthRequest(data, file, fileType, password, result);
  }

  public void onOutput(byte[] data, String file, String fileType, String password, boolean[] result)
  {
    delegate.onAuthRequest(data, file, fileType, password, result);
  }

  /**
   * Line-oriented string output.
   *
   * @param msg Line to write.
   */
  public void log(String msg)
  {
    delegate.sendMessage(msg);
  }

  public void onError(ObriLixException e, Object extra, Object flag)
  {
    delegate.onSslError(e, extra, flag);
  }
}
