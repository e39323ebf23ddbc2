package ObriLix;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

class HandshakeListener implements HandshakeCompletedListener
{
    private final SslProvider owner;
    private final boolean[] flags;

    HandshakeListener(SslProvider owner, boolean[] flags)
    {
        this.owner = owner;
        this.flags = flags;
    }

    /**
     * Completion is handled under the owner's lock, matching the other users of that lock.
     */
    public void handshakeCompleted(HandshakeCompletedEvent event)
    {
        synchronized(owner.syncLock)
        {
            SslProvider.finishHandshakeFor(owner, event, null, flags);
        }
    }
}
