/*
 * The subclass raises printer connect, disconnect and job-outcome events through the protected
 * invoke methods. Registration is public here, so code outside the package can listen.
 */
package at.hale.haleandroidBTTPD.BackgroundTasks;

import java.util.LinkedList;
import java.util.List;

/**
 * Relays the printer's events to every registered listener in order, on the caller's thread.
 */
abstract class EventHandler_HaleTPD {

    private final List<ITPDListener> m_tpdlistener = new LinkedList<ITPDListener>();

    public void addListener(ITPDListener _listener){
        // There is no duplicate check, so a listener added twice receives each event twice. The
        // list must not change while an invoke loop is running.
        m_tpdlistener.add(_listener);
    }

    public void removeListener(ITPDListener _listener){
        m_tpdlistener.remove(_listener);
    }

    protected void invokeConnectedEvent() {
        for( final ITPDListener l : m_tpdlistener) {
            l.TPDConnected();
        }
    }

    protected void invokeDisconnectedEvent() {
        for( final ITPDListener l : m_tpdlistener) {
            l.TPDDisconnected();
        }
    }

    protected void invokeJobCompleted(final PrintJob _job) {
        for( final ITPDListener l : m_tpdlistener) {
            l.jobComplededEvent(_job);
        }
    }

    protected void invokeJobError(final PrintJob _job, final JobError _error) {
        for( final ITPDListener l : m_tpdlistener) {
            l.jobErrorEvent(_job, _error);
        }
    }
}
