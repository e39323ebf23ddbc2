package ObriLix;

/**
 * Unchecked exception of the ObriLixException family: a message with a numeric error code.
 */
public class HttpIOException extends ObriLixException {
    public HttpIOException(Throwable e, int code, String s) {
        super(e, code, s);
    }

    public HttpIOException(int errorCode, String s) {
        super(errorCode, s);
    }

    public HttpIOException(String s) {
        super(s);
    }

    public HttpIOException(Throwable cause, String message) {
        super(cause, message);
    }

    public HttpIOException(Throwable cause) {
        super(cause);
    }
}
