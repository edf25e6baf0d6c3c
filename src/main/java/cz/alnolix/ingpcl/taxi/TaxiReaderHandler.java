/*
 * Receives taximeter callbacks, copies the taximeter connection state into the shared
 * General.connectionState, and passes each trip record to background work. Connect, disconnect and
 * not-available events set the taxi flag and notify threads waiting on that state. Connecting also
 * wakes whoever waits on the pause object. Each trip record is wrapped in a TripDataReceiver and
 * run on a single-thread executor, so records are stored one after another in the order they
 * arrive.
 */
package cz.alnolix.ingpcl.taxi;

import android.util.Log;

import at.hale.androidbtglobal.TripData;
import at.hale.haleandroidbtreader.BackgroundTasks.ITaximeter_Data_ReceiveListener;
import at.hale.haleandroidbtreader.BackgroundTasks.TaximeterStatus;

import cz.alnolix.ingpcl.services.IngCZService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaxiReaderHandler implements ITaximeter_Data_ReceiveListener {

	private IngCZService service;
	private ExecutorService executor;
	private Object pauseTaxiReader;

	public TaxiReaderHandler(Object pauseTaxiReader, IngCZService service) {
		// having service as parameter, handler can store Taxi data to DB
		this.service = service;
		// With one worker thread, TripDataReceiver runs never overlap. shutdown() in close() still
		// lets queued records finish but rejects new ones.
		this.executor =  Executors.newSingleThreadExecutor();
		this.pauseTaxiReader = pauseTaxiReader;
	}

	
	@Override
	public void versionReceivedEvent(String firmwareVersion) { 
		// not used
	} 

	@Override
	public void TaximeterConnected() { 
		synchronized (pauseTaxiReader) {
			pauseTaxiReader.notify();
		}
		General.connectionState.setTaxi(true);
		synchronized (General.connectionState) {
			General.connectionState.notify();
		}
		Log.i("FDS", "connected");
	} 

	@Override
	public void TaximeterDisconnected() {
		General.connectionState.setTaxi(false);
		synchronized (General.connectionState) {
			General.connectionState.notify();
		}
	} 

	@Override
	public void TaximeterNotAvailable() {
		General.connectionState.setTaxi(false);
		synchronized (General.connectionState) {
			General.connectionState.notify();
		}
	}

	@Override
	public void statusDataReceivedEvent(TaximeterStatus taximeterStatus) {
		// not used
	}

	@Override
	public void taximeterDataReceivedEvent(TripData tripData) {
		TripDataReceiver tdr = new TripDataReceiver(this.service, tripData);
		this.executor.execute(tdr);
	}
	
	public void close(){
		if(this.executor != null){
			this.executor.shutdown();
		}
	}

}
