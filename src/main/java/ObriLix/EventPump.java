/*
 * Pumps pending AWT events on behalf of a ScriptRecorder. The first call only sets up: it gets the
 * system event queue and, depending on mode, either uses it directly (mode 1) or pushes an
 * EventQueueGuard onto it when the recorder asks for a custom queue or the caller is the dispatch
 * thread. If no system queue is available, or no guard is pushed, eventQueue stays null and setup
 * is tried again on the next call; the recorder is told through onStateChanged(false) only when
 * the queue is missing. Later calls dispatch queued events, swallowing any error they raise.
 */
package ObriLix;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.awt.Toolkit;

class EventPump {
	/**
	 * Stays null until setup succeeds; once set, calls go to the dispatch branch instead.
	 */
	public static EventQueue eventQueue = null;
    public static Thread dispatchThread = null;
    public static int mode = ScriptRecorder.getJdkVersion();
    /**
     * A single shared instance, posted whenever the guard queue is found empty.
     */
    private static final AWTEvent wakeupEvent = new WakeupEvent();
	
	/**
     * Pump any system queued events
     */
    public static void pumpEvents(ScriptRecorder recorder) {
        // If this is the first call we need to establish our event queue proxy
        if(eventQueue == null) {
            EventQueue systemQueue = null;
            try {
                // Any Throwable is caught here so a missing queue is handled by the null check
                // below.
                systemQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            } catch (Throwable ex) {
                // We will not have a real queue from which to pump events.
            }
            if(systemQueue == null) {
				recorder.onStateChanged(false);
				return;
			}

            // mode 1 pumps the system queue directly
            if(mode == 1) {
                eventQueue = systemQueue;
            } else {
                if(EventQueue.isDispatchThread()) {
					// Once recorded here, later calls pass the dispatch-thread checks from any
					// thread.
					dispatchThread = Thread.currentThread();
				}
                if(recorder.isUseCustomAwtQueue() || dispatchThread != null || EventQueue.isDispatchThread()) {
                    eventQueue = new EventQueueGuard();
                    // push makes the guard receive the events posted to the system queue from now
                    // on.
                    systemQueue.push(eventQueue);
                }
            }
        } else {
            if(mode == 1) {
                // Mode 1 dispatches at most one event per call, to its Component or MenuComponent
                // source; events from other sources are taken off the queue and dropped, and
                // notifyDone follows each event taken.
                if(eventQueue.peekEvent() != null) {
                    //Got an event, dispatch it
                    try {
                    	AWTEvent event = eventQueue.getNextEvent();
                    	Object source = event.getSource();
                    	if(source instanceof Component) {
							((Component) source).dispatchEvent(event);
						} else if(source instanceof MenuComponent) {
							((MenuComponent) source).dispatchEvent(event);
						}
                    } catch (Throwable ex) {}
                    recorder.notifyDone();
                }
            } else {
                if(dispatchThread != null || EventQueue.isDispatchThread()) {
                    try {
                        EventQueueGuard queueGuard;
                        if(eventQueue.peekEvent() != null) {
                            //Got an event, dispatch it
                            while(eventQueue.peekEvent() != null) {
								queueGuard = (EventQueueGuard) eventQueue;
	                            queueGuard.dispatchEvent(eventQueue.getNextEvent());
							}
                        } else {
                            // An empty queue gets the wake-up event instead, which a later call
                            // finds and dispatches.
                            eventQueue.postEvent(wakeupEvent);
                        }
                    } catch (Throwable ex) {
                        // Silently eat errors
                    }
                }
            }
        }
    }
}
