/*
 * Declares callbacks for the stages of an HTTP exchange: connecting and disconnecting, the status
 * line, each header and Set-Cookie, redirects and errors. It also covers the start, progress and
 * end of each transfer direction, with the data passed to onTransfer.
 */
package ObriLix;

public interface HttpEventListener {

	void onConnected(int status_code, String message);

	void onConnectionStatus(String event, int status_code, String message);

	void onDisconnected(int status_code, String message);

	void onEndTransfer(int direction);

    void onError(int status_code, String message);

	void onHeader(String key, String value);

	/**
	 * accept[0] starts true; setting it to false keeps the redirect to location from being followed.
	 */
	void onRedirect(String location, boolean[] accept);

    void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure);

	void onStatus(String httpVersion, int status_code, String message);

	void onStartTransfer(int direction);

	void onTransfer(int direction, long bytesTransferred, int percentDone, byte data[]);


}
