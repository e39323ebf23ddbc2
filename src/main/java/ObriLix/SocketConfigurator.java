package ObriLix;

/**
 * Socket half of EventQueueHandler: applies the buffer sizes to a connected socket.
 */
public class SocketConfigurator {
  public void setSendBufferSize(java.net.Socket socket, int size)
    throws java.net.SocketException {
    socket.setSendBufferSize(size);
  }


  public void setReceiveBufferSize(java.net.Socket socket, int size)
    throws java.net.SocketException {
    socket.setReceiveBufferSize(size);
  }

}
