/*
 * Callbacks for raw text chunks from the Bluetooth link and for connection changes.
 */
package at.hale.haleandroidbtreader.BackgroundTasks;

import java.util.EventListener;

interface IBTReceiveListener extends EventListener {
    public void dataReceived(String _s);
    public void TaximeterConnected();
    public void TaximeterDisconnected();
}
