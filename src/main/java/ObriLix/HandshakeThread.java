/*
 * Runs startHandshake on an SslProvider's socket on a separate thread. The shared done array goes
 * unchanged to finishHandshakeFor, and a handshake that succeeds reports nothing from this class.
 */
package ObriLix;

import java.io.IOException;

class HandshakeThread extends Thread
{
	private final SslProvider provider;
	private final boolean[] done;

	HandshakeThread(SslProvider provider, boolean[] done)
	{
		this.provider = provider;
		this.done = done;
	}

	@Override
	public void run()
	{
		try
		{
			provider.sslSocket.startHandshake();
		}
		catch (IOException e)
		{
			// Only a failure is reported here, with code 13003, while holding the provider lock.
			synchronized (provider.syncLock)
			{
				String message = "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".";
				ObriLixException error = new ObriLixException(13003, message);
				SslProvider.finishHandshakeFor(provider, null, error, done);
			}
		}
	}

}
