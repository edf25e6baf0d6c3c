/*
 * Lists every stored closure as a tappable row and opens the chosen one in ClosureActivity for
 * viewing. updateContent rebuilds the rows from ingCzService.getClsAll(). That load runs in both
 * onResume and activityBindService, so the list fills whether the service is ready at resume or
 * binds later. Each row keeps its Closure as the view tag, which onClick reads back.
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

import cz.alnolix.ingpcl.db.Closure;
import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.mposservice.R;

import java.util.List;

public class ArchiveClsActivity extends IngServiceActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_archive);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		TextView tv = (TextView) findViewById(R.id.labelArchive);	
		tv.setText(getResources().getText(R.string.textArchiveClsLabel));	
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}	
	
	/**
	 * Clears the container first, so a second call replaces the rows instead of appending to them;
	 * a null or empty list leaves the screen blank.
	 */
	private void updateContent(List<Closure> list) {
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.wrapArchive);
		ll.removeAllViews();
		if (list != null && !list.isEmpty()) {
			for (Closure cls : list) {
				// With attachToRoot false the archiveRoot parent only supplies layout params, and
				// lp below replaces those anyway.
				LinearLayout inLl = (LinearLayout)getLayoutInflater().inflate(R.layout.but_line_arch, (ViewGroup)findViewById(R.id.archiveRoot), false);
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);				
				// The 1-pixel bottom margin leaves a thin gap between consecutive rows.
				lp.setMargins(0, 0, 0, 1);						
				inLl.setLayoutParams(lp);
				inLl.setPadding(5, 2, 5, 2);
				
				// Only the children with ids trx_left and trx_right are filled; the Closure builds
				// each side's text from the localized labels passed in.
				for (int i = 0; i < inLl.getChildCount(); i++) {
					View v = inLl.getChildAt(i);
		    		if (v.getId() == R.id.trx_left) {
		    			TextView leftPart = (TextView)v;
		    			leftPart.setText(cls.getLeftPart(getResources().getString(R.string.archClsBatch)));
		    			leftPart.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		    		} else if (v.getId() == R.id.trx_right) {
		    			TextView rightPart = (TextView)v;
		    			rightPart.setText(cls.getRightPart(getResources().getString(R.string.archClsSums), getResources().getString(R.string.archClsSumsOK), getResources().getString(R.string.archClsSumsKO)));
		    			rightPart.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		    		}
				}
				// The tag is how onClick finds which closure a tapped row belongs to.
				inLl.setTag(cls);
				inLl.setOnClickListener(this);
				ll.addView(inLl);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When not yet bound nothing is loaded here; activityBindService fills the list once the
		// service arrives.
		if (mBound && ingCzService != null) {
			List<Closure> list = ingCzService.getClsAll();
			updateContent(list);
		} 
	}

	@Override
	public void activityBindService(IngCZService service) {
		super.activityBindService(service);     
		if (mBound && ingCzService != null) {
			List<Closure> list = ingCzService.getClsAll();
			updateContent(list);
		} 		
	}
	
	@Override
	public void onClick(View v) {
		LinearLayout caller = (LinearLayout)v;
		Closure cls = (Closure)caller.getTag();
		
		Intent i = new Intent(this, ClosureActivity.class);
		// A false send flag makes ClosureActivity render the passed closure instead of running a
		// new one.
		i.putExtra(ClosureActivity.INTENT_FLAG_SEND, false);
		i.putExtra(ClosureActivity.INTENT_CLS, cls);
		startActivity(i);
	}
}
