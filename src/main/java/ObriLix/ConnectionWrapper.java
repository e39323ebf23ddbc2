/*
 * Subclasses JsonXPathParser and passes both constructor arguments straight to it.
 */
package ObriLix;

public class ConnectionWrapper extends JsonXPathParser {
	
	public ConnectionWrapper(Object initialMessage, Object responseRegister){
		super(initialMessage, responseRegister);
	}
}
