package ObriLix;

/**
 * Unchecked exception that carries a numeric error code next to its message, so callers can branch
 * on the code.
 */
public class ObriLixException extends RuntimeException {
	private int errorCode = 0;
	
	public static String messageOf(Throwable e){
		return e.getMessage();
    }
    private static int codeOf(Throwable e){
        if(e instanceof ObriLixException){
        	return ((ObriLixException) e).getErrorCode();
        }
    	// Any exception that is not an ObriLixException maps to code 700.
    	return 700;
    }
    
    private static String describe(Throwable e){
    	if(e instanceof ObriLixException){
    		return e.getMessage();
    	}else{
    		// Wraps foreign exceptions with a "System error: " prefix; a null message becomes the
    		// text "null".
    		return "System error: ".concat(String.valueOf(messageOf(e)));
    	}
    }
    
    public ObriLixException (Throwable e, int code, String s){
    	super(s, e);
        errorCode = code;
    }

    public ObriLixException (int errorCode, String s) {
        this(null, errorCode, s);
    }

    public ObriLixException (String s){
        this(0, s);
    }
    
    public ObriLixException(Throwable cause, String message){
        // Inherits the code of the cause, so rewrapping an ObriLixException keeps its original
        // code.
        this(cause, codeOf(cause), message);
    }
    public ObriLixException(Throwable cause){
        this(cause, describe(cause));
    }
    
    public int getErrorCode(){
        return errorCode;
    }
}
