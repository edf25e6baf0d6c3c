/*
 * Callbacks for parsed taximeter results (version text, trip records, status), plus link connect,
 * link disconnect and taximeter-unavailable notices.
 */
package at.hale.haleandroidbtreader.BackgroundTasks;

import at.hale.androidbtglobal.TripData;

import java.util.EventListener;

public interface ITaximeter_Data_ReceiveListener extends EventListener {
    public void versionReceivedEvent(String s);
    public void taximeterDataReceivedEvent(TripData _trip);
    public void statusDataReceivedEvent(TaximeterStatus _ts);
    public void TaximeterDisconnected();
    public void TaximeterConnected();
    public void TaximeterNotAvailable();
}
