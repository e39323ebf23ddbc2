/*
 * Passes SSL provider callbacks on to a FirewallClient. Both certificate callbacks go to
 * onAuthRequest, log text goes to sendMessage, and errors go to onSslError.
 */
package ObriLix;

class ForwardingHandler2 extends JsseSslProvider
{
  private final FirewallClient delegate;

  ForwardingHandler2(FirewallClient delegate, ScriptRecorder recorder, Object syncLock)
  {
    super(recorder, syncLock);
    this.delegate = delegate;
  }

  public void onInput(byte[] certificate, String alias, String description, String status, boolean[] accept)
  {
    // The accept array is handed on as is, so the delegate's answer in accept[0] reaches the
    // caller.
    delegate.onAuthRequest(certificate, alias, description, status, accept);
  }

  public void onOutput(byte[] certificate, String alias, String description, String status, boolean[] accept)
  {
    delegate.onAuthRequest(certificate, alias, description, status, accept);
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

  public void onError(ObriLixException error, Object socket, Object secureSocket)
  {
    delegate.onSslError(error, socket, secureSocket);
  }
}
