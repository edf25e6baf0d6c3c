/*
 * Shows one trip record passed in the intent and lets the user settle it by card or by cash. Both
 * buttons are enabled and styled red only when the record reports it is processable; otherwise
 * they are grey and disabled. Card passes the same record to TripExtraActivity for an optional
 * extra amount. Cash marks the record paid and writes it back through the bound service. Both
 * close this screen.
 */
package cz.alnolix.ingpcl.taxi;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cz.alnolix.ingpcl.db.InternalTripData;
import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.mposservice.R;

public class TripDataShowActivity extends IngServiceActivity {

	private InternalTripData td;
	public static final String INTENT_TD = "trip_data";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// The code relies on INTENT_TD being set, as TripDataListActivity does. No null check
		// follows before td is used.
		this.td = (InternalTripData)intent.getSerializableExtra(INTENT_TD);
		
		setContentView(R.layout.activity_trip_data_show);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		TextView tv = (TextView)findViewById(R.id.innerTripData);
		tv.setText(this.td.toString());
		
		Button bCard = (Button)findViewById(R.id.buCard);
        Button bCash = (Button)findViewById(R.id.buCash);
        
        // isProcessable alone decides whether either payment path can be used from this screen.
        if(this.td.isProcessable()){
            bCard.setEnabled(true);
            bCard.setBackgroundResource(R.drawable.back_button_red);
            bCard.setTextColor(ContextCompat.getColor(this, R.color.my_font_white));
            bCash.setEnabled(true);
            bCash.setBackgroundResource(R.drawable.back_button_red);
            bCash.setTextColor(ContextCompat.getColor(this, R.color.my_font_white));
        }else{
            bCard.setEnabled(false);
            bCard.setBackgroundResource(R.drawable.back_button_gray);
            bCard.setTextColor(ContextCompat.getColor(this, R.color.my_font_black));
            bCash.setEnabled(false);
            bCash.setBackgroundResource(R.drawable.back_button_gray);
            bCash.setTextColor(ContextCompat.getColor(this, R.color.my_font_black));
        }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void cardOnClick(View v) {

		Intent intent = new Intent(TripDataShowActivity.this, TripExtraActivity.class);
		intent.putExtra(TripExtraActivity.INTENT_TD_OBJ, this.td);
		startActivity(intent);
		// finish() removes this screen, so going back from TripExtraActivity does not return here.
		finish();
	}

	public void cashOnClick(View v) {
		
		// Without a bound service the change cannot be saved, so the screen stays open and the
		// user can try again.
		if(!mBound || ingCzService == null){
			Toast.makeText(TripDataShowActivity.this, "Unable to update DB.", Toast.LENGTH_SHORT).show();
		}
		else{
			// The status changes only in this activity's copy until updateTD saves it. The list
			// shows the change on its next onResume reload.
			td.paidByCash();
			this.ingCzService.updateTD(td);
			finish();
		}

	}
}
