package ObriLix;

/**
 * Receives the connection events of a FirewallClient: Error, ConnectionStatus, Connected, DataIn,
 * ReadyToSend and Disconnected.
 */
public interface NotificationSink {

	void notifyError(int code, String description);

	void notifyDetail(String event, int code, String description);

	void notifyEvent(int code, String description);

	void notifyData(byte[] text, boolean eol);

	void onStart();

	void notifyWarning(int code, String description);
}
