/*
 * Lists the stored trip records as tappable rows and opens TripDataShowActivity for the row that
 * is tapped. When started from the new-trip notification, it first checks the shared General
 * settings. If they were not set up in this process, it rebuilds the companion, taximeter and TPD
 * Bluetooth devices from the MAC extras; otherwise it marks General as opened from a notification.
 * The list is filled when the service binds and again on each resume while bound, and the old rows
 * are always cleared first.
 */
package cz.alnolix.ingpcl.taxi;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolix.pclutilities.PclUtilities;

import cz.alnolix.ingpcl.db.InternalTripData;
import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.mposservice.R;

import java.util.List;

public class TripDataListActivity extends IngServiceActivity implements View.OnClickListener {

	private boolean isNotify;
	private String compMac;
	private String taxiMac;
	private String tpdMac;
	
	public static final String TAG_NOTIFY = "tag_notify";
	public static final String COMP_MAC = "comp_mac";
	public static final String TAXI_MAC = "taxi_mac";
	public static final String TPD_MAC = "tpd_mac";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent config = getIntent();
		// Only the notification intent built in TripDataReceiver sets TAG_NOTIFY. A normal launch
		// leaves it false and skips the restore.
		isNotify = config.getBooleanExtra(TAG_NOTIFY, false);
		if(isNotify){
			Log.w("Taxi", "TDL onCreate, notify true");
			compMac = config.getStringExtra(COMP_MAC);
			taxiMac = config.getStringExtra(TAXI_MAC);
			tpdMac = config.getStringExtra(TPD_MAC);
			// A false isInitialized means General has not been set up in this process, so its
			// static fields are reset and then filled from the MACs carried by the intent.
			if(!General.isInitialized){
				Log.w("Taxi", "TDL onCreate, not initialized");
				General.makeDefault();
				// A null MAC leaves the matching device unselected instead of being passed to
				// getRemoteDevice.
				if(compMac != null){
					General.selectedBTCompanion = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(compMac);
					PclUtilities mPclUtil = new PclUtilities(this, "cz.alnolix.mposservice", "pairing_addr.txt");
					mPclUtil.ActivateCompanion(General.selectedBTCompanion.getAddress());
				}else
					General.selectedBTCompanion = null;
				if(taxiMac != null)
					General.selectedTaximeter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(taxiMac);
				else
					General.selectedTaximeter = null;
				if(tpdMac != null)
					General.selectedTpd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tpdMac);
				else
					General.selectedTpd = null;
			}
			else{
				Log.w("Taxi", "TDL onCreate, initialized");
				General.isFromNotify = true;
			}
		}
		
		
		
		// The restore above runs before super.onCreate, so the base activity already sees the
		// rebuilt General state.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_archive);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		
		TextView tv = (TextView)findViewById(R.id.labelArchive);
		tv.setText(getResources().getText(R.string.textArchiveTDsLabel));
	}
	
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
		
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	private void updateContent(List<InternalTripData> list){
		LinearLayout ll = (LinearLayout)findViewById(R.id.wrapArchive);
		// Both onResume and activityBindService call this method, so old rows are removed first;
		// otherwise records would appear twice.
		ll.removeAllViews();
		// A null or empty list leaves the container with no rows.
		if (list == null || list.isEmpty()) {
			return;
		}
		for(InternalTripData td : list){
			// The row is inflated with the container as parent for layout params, but not attached
			// (false). It is added at the end of the loop.
			LinearLayout inLl = (LinearLayout)getLayoutInflater().inflate(R.layout.but_trip, (ViewGroup)findViewById(R.id.wrapArchive), false);
			LinearLayout.LayoutParams lp= 
					new LinearLayout.LayoutParams(
			                ViewGroup.LayoutParams.MATCH_PARENT,
			                ViewGroup.LayoutParams.WRAP_CONTENT
			        );
			// The 1-pixel bottom margin leaves a thin line between rows.
			lp.setMargins(0, 0, 0, 1);
			inLl.setLayoutParams(lp);
			
			for(int i = 0; i < inLl.getChildCount(); i++){
				View v = inLl.getChildAt(i);
				if(v.getId() == R.id.trip_info){
					TextView tripInfo = (TextView)v;
					tripInfo.setText(td.toShortString());
					tripInfo.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				}else if(v.getId() == R.id.trip_state){
					TextView tripState = (TextView)v;
					tripState.setText(td.statusToString());
					tripState.setGravity(Gravity.CENTER);
				}
			}
			
			// The record is stored as the row's tag, so onClick gets it back without any index
			// lookup.
			inLl.setTag(td);
			inLl.setOnClickListener(this);
			ll.addView(inLl);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On first start the service is not bound yet, so activityBindService fills the list
		// instead.
		if(mBound && ingCzService != null){
			List<InternalTripData> list = ingCzService.getTdsAll();
			updateContent(list);
	    }
	}
	
	@Override
	public void activityBindService(IngCZService service) {
		super.activityBindService(service);
		List<InternalTripData> list = ingCzService.getTdsAll();
		updateContent(list);
	}

	@Override
	public void onClick(View v) {
		// Only rows built in updateContent register this listener, so the view is a LinearLayout
		// whose tag is an InternalTripData.
		LinearLayout caller = (LinearLayout)v;
		InternalTripData td = (InternalTripData)caller.getTag();
		
		Intent i = new Intent(TripDataListActivity.this, TripDataShowActivity.class);
		// The record is passed as a serializable extra, and TripDataShowActivity reads it back
		// with getSerializableExtra.
		i.putExtra(TripDataShowActivity.INTENT_TD, td);
		startActivity(i);
		
	}

}
