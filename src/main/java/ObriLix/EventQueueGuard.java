package ObriLix;

import java.awt.AWTEvent;
import java.awt.EventQueue;

/**
 * Event queue pushed onto the system queue so that EventPump can dispatch queued events itself.
 */
class EventQueueGuard extends EventQueue {

    protected void dispatchEvent(AWTEvent event) {
        super.dispatchEvent(event);
    }
}
