package ObriLix;

/**
 * Unchecked exception of the ObriLixException family: a message with a numeric error code.
 */
public class OAuthException extends ObriLixException {
    public OAuthException(Throwable e, int code, String s) {
        super(e, code, s);
    }

    public OAuthException(int errorCode, String s) {
        super(errorCode, s);
    }

    public OAuthException(String s) {
        super(s);
    }

    public OAuthException(Throwable cause, String message) {
        super(cause, message);
    }

    public OAuthException(Throwable cause) {
        super(cause);
    }
}
