package ObriLix;

public class ModernEventQueue
  extends SocketConfigurator
  implements EventQueueHandler {
  /**
   * Opens in "rw" mode, which creates the file if it is missing. Seeking to offset and then setting
   * the length to offset drops any bytes past that offset, so writing continues at offset.
   */
  public java.io.RandomAccessFile openRandomAccessFile(String path, long offset) {
    java.io.RandomAccessFile result = null;

    try {
      result = new java.io.RandomAccessFile(path, "rw");
      result.seek(offset);
      result.setLength(offset);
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
