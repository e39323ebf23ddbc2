package ObriLix;

/**
 * Callbacks raised by the connector while a request runs.
 */
public interface HttpEventListener {

	void setStatus(int status_code, String message);

	void notifyRequestLine(String method, int status_code, String statusline);

	void notifyStatusChange(int status_code, String message);

	void onComplete(int status_code);

    void setStatusIfEnabled(int status_code, String message);

	void addHeader(String key, String value);

	/**
	 * Setting cancel[0] to true asks for the authentication request to be cancelled.
	 */
	void handleAuthRequest(String authControl, boolean[] cancel);

    void addCookie(String name, String value, String expires, String domain, String path, boolean secure);

	void setVersionStatus(String verb, int status_code, String statusline);

	void startRecording(int direction);

	void recordData(int direction, long id, int chunkSize, byte data[]);


}
