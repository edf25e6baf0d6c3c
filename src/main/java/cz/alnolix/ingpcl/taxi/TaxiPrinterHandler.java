/*
 * Sends print jobs to one Bluetooth printer one at a time and holds the rest in a queue. print()
 * either hands a job straight to the HALETPD printer or queues it. The completion and error
 * callbacks each take the next queued job, and a new connection also starts the queue. The connect
 * and disconnect callbacks update and notify the shared General.connectionState, and connecting
 * also wakes a thread waiting on the pause object given to the constructor.
 */
package cz.alnolix.ingpcl.taxi;

import android.os.Build;
import android.util.Log;

import at.hale.haleandroidBTTPD.BackgroundTasks.HALETPD;
import at.hale.haleandroidBTTPD.BackgroundTasks.ITPDListener;
import at.hale.haleandroidBTTPD.BackgroundTasks.JobError;
import at.hale.haleandroidBTTPD.BackgroundTasks.PrintJob;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TaxiPrinterHandler implements ITPDListener {

	/**
	 * Together with isPrinting, this decides whether print() sends a job or queues it. The
	 * callbacks set it, and print() refreshes it from the printer on API 14 and later.
	 */
	private boolean isConnected = false;
	/**
	 * Set when a job is handed to the printer and cleared only when a drain step finds the queue
	 * empty.
	 */
	private boolean isPrinting = false;
	private Queue<PrintJob> queue;
	private Object pauseTaxiPrinter;
	private HALETPD taxiPrinter;
	
	public TaxiPrinterHandler(Object pauseTaxiPrinter, HALETPD taxiPrinter) {
		this.queue = new ConcurrentLinkedQueue<>();
		this.pauseTaxiPrinter = pauseTaxiPrinter;
		this.taxiPrinter = taxiPrinter;
	}

	@Override
	public void TPDConnected() {
		// Wakes one thread waiting on the lock object that the caller shares with this handler.
		synchronized (pauseTaxiPrinter) {
			pauseTaxiPrinter.notify();
		}
		General.connectionState.setTpd(true);
		synchronized (General.connectionState) {
			General.connectionState.notify();
		}
		this.isConnected = true;
		// start printing any job queued while disconnected
		synchronized (queue) {
			PrintJob job = queue.poll();
			if(job != null){
				taxiPrinter.printJob(job);
				isPrinting = true;
			}else{
				isPrinting = false;
			}
		}
	} 

	@Override
	public void TPDDisconnected() {
		General.connectionState.setTpd(false);
		synchronized (General.connectionState) {
			General.connectionState.notify();
		}
		this.isConnected = false;
	} 
	
	public boolean isConnected(){
		return isConnected;
	}
	
	/**
	 * Prints the job immediately if possible, otherwise queues it and returns false.
	 */
	public boolean print(PrintJob job) {
		boolean accepted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// On API 14 and later the printer's live state replaces the cached flag. Below that,
			// only TPDConnected and TPDDisconnected keep the flag current.
			this.isConnected = this.taxiPrinter.isConnected();
		}
		
		synchronized (queue) {
			// Example: a second job that arrives while the first is printing is queued and false
			// is returned. jobComplededEvent prints it once the first job finishes.
			if(!isConnected || isPrinting){
				queue.add(job);
				accepted = false;
			}else{
				taxiPrinter.printJob(job);
				isPrinting = true;
			}
			return accepted;
		}
		 
	} 

	@Override
	public void jobComplededEvent(PrintJob completedJob) {
		synchronized (queue) {
			// This is the same drain step as in TPDConnected and jobErrorEvent. It starts the next
			// queued job, or clears isPrinting so the next print() call goes straight to the
			// printer.
			PrintJob job = queue.poll();
			if(job != null){
				taxiPrinter.printJob(job);
				isPrinting = true;
			}else{
				isPrinting = false;
			}
		}
	} 

	@Override
	public void jobErrorEvent(PrintJob failedJob, JobError error) {
		if(error != null){
			Log.e("TPD listener", "print job error, "+error.toString());
		}else{
			Log.e("TPD listener", "print job error");
		}
		// A failed job is not retried; the queue just moves on to the next job.
		synchronized (queue) {
			PrintJob job = queue.poll();
			if(job != null){
				taxiPrinter.printJob(job);
				isPrinting = true;
			}else{
				isPrinting = false;
			}
		}
	} 

}
