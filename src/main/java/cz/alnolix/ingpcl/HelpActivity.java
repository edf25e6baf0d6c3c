/*
 * Help screen whose handlers either open the phone dialer with one of two fixed help-line numbers,
 * or open HelpShowActivity with a HelpType that selects the help text. The handlers are public and
 * take a View, the form Android expects for methods named in a layout's onClick attribute.
 */
package cz.alnolix.ingpcl;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.mposservice.R;

public class HelpActivity extends IngServiceActivity {
	
	// phone numbers of the help lines
	private final static String URI_CSOB = "tel:+420555010001";
	private final static String URI_INGE = "tel:+420555010002";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	//locks screen to portrait orientation, so that it's not rotating
	}

	
	public void ingeCallOnClick(View v) {
		// ACTION_DIAL only fills in the number in the dialer, and the user still places the call,
		// so no call permission is needed.
		Intent callInt = new Intent(Intent.ACTION_DIAL, Uri.parse(URI_INGE));
		startActivity(callInt);

	}
	public void csobCallOnClick(View v) {
		Intent callInt = new Intent(Intent.ACTION_DIAL, Uri.parse(URI_CSOB));
		startActivity(callInt);
	}
	
	public void showTermOnClick(View v) {
		Intent callInt = new Intent(this, HelpShowActivity.class);
		// HelpType is an enum and so is Serializable, which is how HelpShowActivity reads it back
		// with getSerializableExtra under the same key.
		callInt.putExtra(HelpShowActivity.INTENT_SHOW_TYPE, HelpType.TERMINAL);
		startActivity(callInt);
	}
	public void showmPOSOnClick(View v) {
		Intent callInt = new Intent(this, HelpShowActivity.class);
		callInt.putExtra(HelpShowActivity.INTENT_SHOW_TYPE, HelpType.APPLICATION);
		startActivity(callInt);
	}
	public void showPairOnClick(View v) {
		Intent callInt = new Intent(this, HelpShowActivity.class);
		callInt.putExtra(HelpShowActivity.INTENT_SHOW_TYPE, HelpType.PAIRING);
		startActivity(callInt);
	}

}
