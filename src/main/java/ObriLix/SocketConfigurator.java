package ObriLix;

/**
 * Socket half of EventQueueHandler: applies the buffer sizes to a connected socket.
 */
public class SocketConfigurator {
  public void setSendBufferSize(java.net.Socket arg1, int arg2)
    throws java.net.SocketException {
    arg1.setSendBufferSize(arg2);
  }


  public void setReceiveBufferSize(java.net.Socket arg1, int arg2)
    throws java.net.SocketException {
    arg1.setReceiveBufferSize(arg2);
  }

}
