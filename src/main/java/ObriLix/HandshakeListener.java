/*
 * Passes the TLS handshake-completed event, together with a shared boolean array, to
 * SslProvider.finishHandshakeFor while holding the provider's syncLock, so this step is serialized
 * with any other code that uses the same lock.
 */
package ObriLix;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

class HandshakeListener implements HandshakeCompletedListener
{
    private final SslProvider owner;
    private final boolean[] done;

    HandshakeListener(SslProvider owner, boolean[] done)
    {
        this.owner = owner;
        this.done = done;
    }

    public void handshakeCompleted(HandshakeCompletedEvent event)
    {
        synchronized(owner.syncLock)
        {
            SslProvider.finishHandshakeFor(owner, event, null, done);
        }
    }
}
