/*
 * Portrait-only menu screen that opens either the transaction archive or the closure archive. Both
 * handlers take a View, the signature Android requires for a layout onClick handler; neither reads
 * it.
 */
package cz.alnolix.ingpcl;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.mposservice.R;

public class ArchiveMainActivity extends IngServiceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_archive_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}	

	public void trxsOnClick(View v) {
		Intent i = new Intent(this, ArchiveTrxsActivity.class);
		startActivity(i);
	}

	public void clsOnClick(View v) {
		Intent i = new Intent(this, ArchiveClsActivity.class);
		startActivity(i);
	}
}
