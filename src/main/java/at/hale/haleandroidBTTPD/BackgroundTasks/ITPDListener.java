/*
 * Callbacks raised by EventHandler_HaleTPD; a failed job arrives with its JobError, NotConnected
 * or PaperOut.
 */
package at.hale.haleandroidBTTPD.BackgroundTasks;

import java.util.EventListener;

public interface ITPDListener extends EventListener {
    public void TPDConnected();
    public void TPDDisconnected();
    public void jobComplededEvent(PrintJob _job);
    public void jobErrorEvent(PrintJob _job, JobError _error);
}
