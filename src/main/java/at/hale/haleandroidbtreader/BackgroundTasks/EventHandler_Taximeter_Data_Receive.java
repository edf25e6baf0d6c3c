/*
 * Passes taximeter events to registered listeners. Subclasses call the protected invoke methods,
 * which either build a TaximeterStatus or TripData from the raw text or pass the text through.
 * Version, status, trip and not-available events start one new thread per listener, so the caller
 * never waits on a listener and deliveries can finish in any order. Connect and disconnect events
 * run synchronously on the calling thread.
 */
package at.hale.haleandroidbtreader.BackgroundTasks;

import at.hale.androidbtglobal.TripData;

import java.io.InvalidObjectException;
import java.util.LinkedList;
import java.util.List;

abstract class EventHandler_Taximeter_Data_Receive {

    private final List<ITaximeter_Data_ReceiveListener> m_btlistener = new LinkedList<ITaximeter_Data_ReceiveListener>();

    public void addListener(ITaximeter_Data_ReceiveListener _listener){
        m_btlistener.add(_listener);
    }

    public void removeListener(ITaximeter_Data_ReceiveListener _listener){
        m_btlistener.remove(_listener);
    }

    protected void invoke_VersionReceivedEvent(final String _vers) {
        for( final ITaximeter_Data_ReceiveListener l : m_btlistener) {
            new Thread(){
                public void run() {
                    l.versionReceivedEvent(_vers);
                }
            }.start();
        }
    }

    /**
     * Listeners receive a status built from _s alone; _length is not read here.
     */
    protected void invoke_TaximeterLengthReceivedEvent(final String _s, final int _length) {
        for( final ITaximeter_Data_ReceiveListener l : m_btlistener) {
            new Thread(){
                public void run() {
                    l.statusDataReceivedEvent(new TaximeterStatus(_s));
                }
            }.start();
        }
    }

    protected void invoke_TaximeterStatusReceivedEvent(final String _s) {
        for( final ITaximeter_Data_ReceiveListener l : m_btlistener) {
            new Thread(){
                public void run() {
                    l.statusDataReceivedEvent(new TaximeterStatus(_s));
                }
            }.start();
        }
    }

    /**
     * Each listener's thread parses its own TripData from _data. If parsing throws
     * InvalidObjectException, that listener gets no event for this record. Three calls in a row,
     * as made for a 66-character answer, may reach a listener in any order.
     */
    protected void invoke_TaximeterDataReceivedEvent(final String _data)  {
        for( final ITaximeter_Data_ReceiveListener l : m_btlistener) {
            new Thread(){
                public void run() {
                    try {
                        l.taximeterDataReceivedEvent(new TripData(_data));
                    } catch (InvalidObjectException e) {
                    }
                }
            }.start();
        }
    }

    protected void invoke_BluetoothConnectedEvent() {
        for( final ITaximeter_Data_ReceiveListener l : m_btlistener) {
            l.TaximeterConnected();
        }
    }

    protected void invoke_BluetoothDisconnectedEvent() {
        for( final ITaximeter_Data_ReceiveListener l : m_btlistener) {
            l.TaximeterDisconnected();
        }
    }

    protected void invoke_TaximeterNotAvailable() {
        for( final ITaximeter_Data_ReceiveListener l : m_btlistener) {
            new Thread(){
                public void run() {
                    l.TaximeterNotAvailable();
                }
            }.start();
        }
    }
}
