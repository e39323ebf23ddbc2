package ObriLix;

/**
 * Unchecked exception of the ObriLixException family: a message with a numeric error code.
 */
public class CryptoException extends ObriLixException {
    public CryptoException(Throwable e, int code, String s) {
        super(e, code, s);
    }

    public CryptoException(int errorCode, String s) {
        super(errorCode, s);
    }

    public CryptoException(String s) {
        super(s);
    }

    public CryptoException(Throwable cause, String message) {
        super(cause, message);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
