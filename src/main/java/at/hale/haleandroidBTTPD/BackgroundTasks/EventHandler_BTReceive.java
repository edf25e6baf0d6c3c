/*
 * Subclasses report link and print-job events through the protected invoke methods, and each of
 * these walks the shared listener list with one call per listener. A callback that adds or removes
 * a listener during that walk makes the iterator throw.
 */
package at.hale.haleandroidBTTPD.BackgroundTasks;

import java.util.LinkedList;
import java.util.List;

/**
 * Relays the connection's events to every registered listener in order, on the caller's thread.
 */
abstract class EventHandler_BTReceive {

    private final List<IBTReceiveListener> m_btlistener = new LinkedList<IBTReceiveListener>();

    void addListener(IBTReceiveListener _listener){
        m_btlistener.add(_listener);
    }

    void removeListener(IBTReceiveListener _listener){
        // Removes only the first entry equal to the listener, so a listener added twice is still
        // called once afterwards.
        m_btlistener.remove(_listener);
    }

    protected void invokeConnectedEvent() {
        for( final IBTReceiveListener l : m_btlistener) {
            l.connectedEvent();
        }
    }

    protected void invokeDisconnectedEvent() {
        for( final IBTReceiveListener l : m_btlistener) {
            l.disconnectedEvent();
        }
    }

    protected void invokeJobCompleted(final PrintJob _job) {
        for( final IBTReceiveListener l : m_btlistener) {
            l.jobComplededEvent(_job);
        }
    }

    protected void invokeJobError(final PrintJob _job, final JobError _error) {
        for( final IBTReceiveListener l : m_btlistener) {
            l.jobErrorEvent(_job, _error);
        }
    }
}
