package ObriLix;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

/**
 * Empty event posted by EventPump to release a thread waiting on an empty event queue; dispatching
 * it does nothing.
 */
class WakeupEvent extends AWTEvent implements ActiveEvent {

    WakeupEvent() {
        super(WakeupEvent.class, AWTEvent.RESERVED_ID_MAX + 1);
    }

    public void dispatch() {
    }
}
