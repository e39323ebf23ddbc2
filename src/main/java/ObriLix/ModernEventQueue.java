package ObriLix;

public class ModernEventQueue
  extends SocketConfigurator
  implements EventQueueHandler {
  /**
   * Opens in "rw" mode, which creates the file if it is missing. Seeking to arg2 and then setting
   * the length to arg2 drops any bytes past that offset, so writing continues at arg2.
   */
  public java.io.RandomAccessFile openRandomAccessFile(String arg1, long arg2) {
    java.io.RandomAccessFile result = null;

    try {
      result = new java.io.RandomAccessFile(arg1, "rw");
      result.seek(arg2);
      result.setLength(arg2);
    } catch (java.io.IOException e) {
      if (result != null) {
        try { result.close(); } catch (java.io.IOException e2) { }
      }
      // Rethrown without being wrapped, so callers see the IOException itself although the method
      // declares none.
      throw sneakyThrow(e);
    }

    return result;
  }


  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
