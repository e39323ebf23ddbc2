package ObriLix;

/**
 * Record listener that is also told when a connection attempt starts.
 */
public interface ForwardingListener extends RecordListener {
  public void onConnecting();
}
