/*
 * Keeps a list of raw-receive listeners and passes each received text chunk, connect notice and
 * disconnect notice to all of them. Listeners are called in insertion order, one after another, on
 * the calling thread. Subclasses call the protected invoke methods, and listeners register through
 * the package-private add and remove methods.
 */
package at.hale.haleandroidbtreader.BackgroundTasks;

import java.util.LinkedList;
import java.util.List;

abstract class EventHandler_BTReceive {

    private final List<IBTReceiveListener> m_btlistener = new LinkedList<IBTReceiveListener>();

    void addListener(IBTReceiveListener _listener){
        m_btlistener.add(_listener);
    }

    void removeListener(IBTReceiveListener _listener){
        m_btlistener.remove(_listener);
    }

    protected void invokeEvent(final String _s) {
        for( final IBTReceiveListener l : m_btlistener) {
            l.dataReceived(_s);
        }
    }

    protected void invokeConnectedEvent() {
        for( final IBTReceiveListener l : m_btlistener) {
            l.TaximeterConnected();
        }
    }

    protected void invokeDisconnectedEvent() {
        for( final IBTReceiveListener l : m_btlistener) {
            l.TaximeterDisconnected();
        }
    }
}
