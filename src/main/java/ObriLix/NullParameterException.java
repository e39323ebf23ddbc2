package ObriLix;

/**
 * Represents errors thrown when a user supplied parameter is unexpectedly
 * null.
 */
public class NullParameterException extends IllegalArgumentException {
    /**
     * Creates an exception of this type.
     * 
     * @param paramName The name of the null parameter.
     */
    public NullParameterException(String paramName) {
        // Builds the message "Parameter <name> cannot be null.".
        super("Parameter " + paramName + " cannot be null.");
    }
}
