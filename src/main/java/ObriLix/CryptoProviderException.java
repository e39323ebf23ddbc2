/*
 * Checked exception for provider errors, with an optional message.
 */
package ObriLix;

public class CryptoProviderException extends Exception {

	public CryptoProviderException() {
		
	}

	public CryptoProviderException(String message) {
		super(message);
	}

}
