package ObriLix;

public class SslWrapperException extends RuntimeException {

  private int errorCode;

  /**
   * Skips wrapper exceptions to reach the first cause that is not an ObriLixException, which may
   * be null.
   */
  private static Throwable rootCause(Throwable t) {
    while (t != null & t instanceof ObriLixException) {
      t = t.getCause();
    }
    return t;
  }

  public SslWrapperException(ObriLixException error) {
    super(error.getMessage(), rootCause(error));
    errorCode = error.getErrorCode();
  }
}
