/*
 * Stores one received trip record and announces it with a system notification. TaxiReaderHandler
 * submits each instance to its executor, which calls run() on the worker thread. The record is
 * saved as NEW through the service before the notification is posted. The notification uses the
 * default sound and lights and cancels itself when tapped. It opens TripDataListActivity with the
 * MACs of the currently selected devices, so the list can rebuild the Bluetooth setup if General
 * was not set up.
 */
package cz.alnolix.ingpcl.taxi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import at.hale.androidbtglobal.TripData;

import cz.alnolix.ingpcl.db.InternalTripData;
import cz.alnolix.ingpcl.db.TripDataStatus;
import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.mposservice.R;

public class TripDataReceiver extends Thread {

	private IngCZService service;
	private TripData tripData;
	
	public TripDataReceiver(IngCZService service, TripData tripData) {
		this.service = service;
		this.tripData = tripData;
	}

	@Override
	public void run() {
		Log.i("TR", "TripData received");
		
		// Without a service there is nowhere to store the record nor a Context to notify from.
		if(this.service == null)
			return;
		// The record is saved before the user is told, so opening the list from the notification
		// already shows it.
		this.service.createTD(new InternalTripData(this.tripData, TripDataStatus.NEW));
		
		
		
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.service);
		mBuilder.setSmallIcon(R.drawable.ingenico_logo_new);
		mBuilder.setContentTitle("NEW Trip Data");
		mBuilder.setContentText("New trip data record received!");
		mBuilder.setSound(soundUri);
		// Tapping the notification opens the trip list, with the devices to reconnect to.
		Intent list = new Intent(this.service, TripDataListActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
		// context, not from an activity.
		list.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		list.putExtra(TripDataListActivity.TAG_NOTIFY, true);
		list.putExtra(TripDataListActivity.COMP_MAC, General.selectedBTCompanion == null ? null : General.selectedBTCompanion.getAddress());
		list.putExtra(TripDataListActivity.TAXI_MAC, General.selectedTaximeter == null ? null : General.selectedTaximeter.getAddress());
		list.putExtra(TripDataListActivity.TPD_MAC, General.selectedTpd == null ? null : General.selectedTpd.getAddress());
		// With request code 0 and FLAG_UPDATE_CURRENT, a later record updates the extras of the
		// existing pending intent instead of creating a second one, so tapping carries the latest
		// MACs.
		mBuilder.setContentIntent(PendingIntent.getActivity(this.service, 0, list, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		NotificationManager mNotificationManager =
			    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = mBuilder.build();
		notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		// The fixed id 0 makes each new record replace the previous notification instead of
		// stacking several.
		mNotificationManager.notify(0, notification);
	}

}
