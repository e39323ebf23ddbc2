package ObriLix;

/**
 * Unchecked exception of the ObriLixException family: a message with a numeric error code.
 */
public class ServiceException extends ObriLixException {
    public ServiceException(Throwable e, int code, String s) {
        super(e, code, s);
    }

    public ServiceException(int errorCode, String s) {
        super(errorCode, s);
    }

    public ServiceException(String s) {
        super(s);
    }

    public ServiceException(Throwable cause, String message) {
        super(cause, message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
