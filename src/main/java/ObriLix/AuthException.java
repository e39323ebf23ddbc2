package ObriLix;

/**
 * Unchecked exception of the ObriLixException family: a message with a numeric error code.
 */
public class AuthException extends ObriLixException {
    public AuthException(Throwable e, int code, String s) {
        super(e, code, s);
    }

    public AuthException(int errorCode, String s) {
        super(errorCode, s);
    }

    public AuthException(String s) {
        super(s);
    }

    public AuthException(Throwable cause, String message) {
        super(cause, message);
    }

    public AuthException(Throwable cause) {
        super(cause);
    }
}
