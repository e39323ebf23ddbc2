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
	private ObriLixException error;
	private String name;
	private Object valueA;
	private Object valueB;
	private byte[] bytes;
	private String contentType;
	private String charset;
	private String path;
	private boolean[] flags;

	DeferredEventQueue(FirewallClient owner) {
		this.owner = owner;
	}

	void postConnectResult(ObriLixException error) {
		this.kind = 4;
		this.error = error;
	}

	void postStatus(String term, ObriLixException error) {
		this.kind = 7;
		name = term;
		this.error = error;
	}

	void postDisconnect(ObriLixException error) {
		this.kind = 5;
		this.error = error;
	}

	/**
	 * Each setter overwrites any pending event that has not run yet.
	 */
	void postRecordData(byte[] bytes, String contentType, String charset, String path, boolean[] flags) {
		this.kind = 3;
		this.bytes = bytes;
		this.contentType = contentType;
		this.charset = charset;
		this.path = path;
		this.flags = flags;
	}

	void postText(String path) {
		this.kind = 2;
		this.path = path;
	}

	void postSslDone(ObriLixException error, Object valueA, Object valueB) {
		this.kind = 6;
		this.error = error;
		this.valueA = valueA;
		this.valueB = valueB;
	}

	void postSslHandshake(ObriLixException error) {
		this.kind = 8;
		this.error = error;
		// Only this setter clears valueA and valueB. Other fields keep earlier values until
		// overwritten.
		valueA = null;
		valueB = null;
	}

	/**
	 * kind is reset only after the handler returns, so a handler that throws leaves the event
	 * pending. Unknown kinds dispatch nothing.
	 */
	void flush() {
		switch(this.kind) {
			case 8: owner.onSslHandshakeComplete(error); break;
			case 4: owner.onConnectResult(error); break;
			case 5: owner.onDisconnectResult(error); break;
			case 2: owner.notifyMessage(path); break;
			case 7: owner.fireStatus(name, error); break;
			case 3: owner.dispatchAuthRequest(bytes, contentType, charset, path, flags); break;
			case 6: owner.onSslReady(error, valueA, valueB); break;
		}
		kind = 0;
	}

	boolean isDrained() {
		return (kind == 0);
	}

}
