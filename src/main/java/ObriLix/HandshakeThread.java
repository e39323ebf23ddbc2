package ObriLix;

import java.io.IOException;

/**
 * Runs the blocking TLS handshake off the caller's thread.
 */
class HandshakeThread extends Thread
{
	private final SslProvider connection;
	private final boolean[] done;

	HandshakeThread(SslProvider connection, boolean[] done)
	{
		this.connection = connection;
		this.done = done;
	}

	@Override
	public void run()
	{
		try
		{
			connection.sslSocket.startHandshake();
		}
		catch (IOException e)
		{
			// Only a failure is reported here, with code 13003, while holding the connection lock.
			synchronized (connection.syncLock)
			{
				String message = "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".";
				ObriLixException error = new ObriLixException(13003, message);
				SslProvider.finishHandshakeFor(connection, null, error, done);
			}
		}
	}

}
