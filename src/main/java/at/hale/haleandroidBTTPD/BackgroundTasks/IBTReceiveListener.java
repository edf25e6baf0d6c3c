/*
 * Callbacks for the connection's events; jobComplededEvent and jobErrorEvent receive the PrintJob
 * concerned, the latter with its JobError outcome.
 */
package at.hale.haleandroidBTTPD.BackgroundTasks;

import java.util.EventListener;

interface IBTReceiveListener extends EventListener {
    public void connectedEvent();
    public void disconnectedEvent();
    public void paperEmptyEvent();
    public void printJobStartedEvent();
    public void jobComplededEvent(PrintJob _job);
    public void jobErrorEvent(PrintJob _job, JobError _error);
}
