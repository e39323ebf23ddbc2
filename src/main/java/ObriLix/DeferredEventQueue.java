/*
 * Stores one pending callback for a FirewallClient and delivers it later. Each post method sets
 * kind and the arguments that event needs, so a second post before flush replaces the first. flush
 * calls the matching owner handler and then sets kind back to 0, after which isDrained reports
 * true.
 */
package ObriLix;

/**
 * Holds one pending event of the owner and dispatches it when run.
 */
class DeferredEventQueue {

	private FirewallClient owner;
	/**
	 * kind selects the handler in flush; 0 means nothing is pending.
	 */
	private int kind;
	/**
	 * Set by every post method except postText and postRecordData. Those two leave the old value
	 * in place.
	 */
	private ObriLixException error;
	private String message;
	private Object rawSocket;
	private Object sslSocket;
	private byte[] certificate;
	private String alias;
	private String description;
	/**
	 * Holds the message for kind 2 and the status string for kind 3.
	 */
	private String text;
	private boolean[] accept;

	DeferredEventQueue(FirewallClient owner) {
		this.owner = owner;
	}

	void postConnectResult(ObriLixException error) {
		this.kind = 4;
		this.error = error;
	}

	void postStatus(String message, ObriLixException error) {
		this.kind = 7;
		this.message = message;
		this.error = error;
	}

	void postDisconnect(ObriLixException error) {
		this.kind = 5;
		this.error = error;
	}

	void postRecordData(byte[] certificate, String alias, String description, String status, boolean[] accept) {
		this.kind = 3;
		this.certificate = certificate;
		this.alias = alias;
		this.description = description;
		this.text = status;
		this.accept = accept;
	}

	void postText(String text) {
		this.kind = 2;
		this.text = text;
	}

	void postSslDone(ObriLixException error, Object rawSocket, Object sslSocket) {
		this.kind = 6;
		this.error = error;
		this.rawSocket = rawSocket;
		this.sslSocket = sslSocket;
	}

	void postSslHandshake(ObriLixException error) {
		this.kind = 8;
		this.error = error;
		// Only this setter clears rawSocket and sslSocket. Other fields keep earlier values until
		// overwritten.
		rawSocket = null;
		sslSocket = null;
	}

	void flush() {
		// A kind with no case, including 0, calls nothing, but kind is still reset afterwards.
		switch(this.kind) {
			case 8: owner.onSslHandshakeComplete(error); break;
			case 4: owner.onConnectResult(error); break;
			case 5: owner.onDisconnectResult(error); break;
			case 2: owner.notifyMessage(text); break;
			case 7: owner.fireStatus(message, error); break;
			case 3: owner.dispatchAuthRequest(certificate, alias, description, text, accept); break;
			case 6: owner.onSslReady(error, rawSocket, sslSocket); break;
		}
		kind = 0;
	}

	boolean isDrained() {
		return (kind == 0);
	}

}
