/*
 * Lists every stored transaction as a tappable row and opens the chosen one in TransactionActivity
 * with the show action. updateContent rebuilds the rows from ingCzService.getTrxAll(). It runs in
 * onResume and again in activityBindService, so the list fills whether the service is ready at
 * resume or binds afterwards. Each row keeps its Transaction as its tag for onClick.
 */
package cz.alnolix.ingpcl;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cz.alnolix.ingpcl.db.Transaction;
import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.ingpcl.utils.TraActType;
import cz.alnolix.mposservice.R;

import java.util.List;

public class ArchiveTrxsActivity extends IngServiceActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_archive);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}	
	
	/**
	 * Removing all views first makes repeated calls replace rather than duplicate rows; null or
	 * empty input just leaves the list blank.
	 */
	private void updateContent(List<Transaction> list) {
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.wrapArchive);
		ll.removeAllViews();
		if (list != null && !list.isEmpty()) {
			for (Transaction trx : list) {
				// With attachToRoot false the wrapArchive parent only provides layout params,
				// which lp then overrides.
				LinearLayout inLl = (LinearLayout)getLayoutInflater().inflate(R.layout.but_line_arch, (ViewGroup)findViewById(R.id.wrapArchive), false);
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);				
				lp.setMargins(0, 0, 0, 1);						
				inLl.setLayoutParams(lp);
				inLl.setPadding(5, 2, 5, 2);
				
				// The two halves of the row are found by id; any other children keep the contents
				// from the layout.
				for (int i = 0; i < inLl.getChildCount(); i++) {
					View v = inLl.getChildAt(i);
		    		if (v.getId() == R.id.trx_left) {
		    			TextView leftPart = (TextView)v;
		    			leftPart.setText(trx.getLeftPart());
		    			leftPart.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		    		} else if (v.getId() == R.id.trx_right) {
		    			TextView rightPart = (TextView)v;
		    			rightPart.setText(trx.getRightPart());
		    			rightPart.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		    		}
				}
				inLl.setTag(trx);
				inLl.setOnClickListener(this);
				ll.addView(inLl);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While unbound the list stays as it was until activityBindService reloads it.
		if (mBound && ingCzService != null) {
			List<Transaction> list = ingCzService.getTrxAll();
			updateContent(list);
		} 
	}

	@Override
	public void activityBindService(IngCZService service) {
		super.activityBindService(service);     
		if (mBound && ingCzService != null) {
			List<Transaction> list = ingCzService.getTrxAll();
			updateContent(list);
		} 		
	}
	
	@Override
	public void onClick(View v) {
		LinearLayout caller = (LinearLayout)v;
		Transaction trx = (Transaction)caller.getTag();
		
		Intent i = new Intent(this, TransactionActivity.class);		
		i.putExtra("action", TraActType.ACTION_SHOW);
		// putExtra only accepts the Transaction here because it is Serializable or Parcelable, and
		// the receiving screen reads it back under the key "trx".
		i.putExtra("trx", trx);
		startActivity(i);
	}
}
