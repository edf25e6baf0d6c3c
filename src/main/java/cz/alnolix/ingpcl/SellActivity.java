/*
 * Lets the user type a sale amount on an on-screen keypad, pick a currency and start the sale.
 * Each key press goes through buttonOnClick, which edits resultsBoxString under length and decimal
 * rules and then mirrors it into resultsBox. sendOnClick checks and parses that string. It then
 * either opens the invoice input screen and waits for its result, or starts the transaction screen
 * directly with the amount, currency index and an empty invoice.
 */
package cz.alnolix.ingpcl;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.ingpcl.taxi.General;
import cz.alnolix.ingpcl.utils.Preferences;
import cz.alnolix.ingpcl.utils.TraActType;
import cz.alnolix.mposservice.R;

public class SellActivity extends IngServiceActivity {
	/**
	 * Display of the amount; it is always set from resultsBoxString, which holds the typed amount
	 * and is never null after onCreate.
	 */
	private TextView resultsBox; 
	private String resultsBoxString;
	private Spinner spCurrencies;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sell);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		resultsBox = (TextView)findViewById(R.id.resultsBox);
		resultsBoxString = "";
		
		spCurrencies = (Spinner)findViewById(R.id.spCurrencies);
		// Spinner entries are copied in array order, so the selected position is also the index
		// into General.myCurrencies; it is sent as "curPos".
		String[] items = new String[General.myCurrencies.length];
		for(int i=0; i<items.length; i++) {
			items[i] = General.myCurrencies[i].curName;
		}
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.simple_spinner_item,
				items);
		spCurrencies.setAdapter(aa);
		spCurrencies.setSelection(0);
		
	}
	
	/**
	 * The portrait lock is requested again after every configuration change, not only in onCreate.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * The first back press only clears a typed amount; back leaves the screen only once the amount
	 * is empty.
	 */
	public void onBackPressed() {
		if(resultsBoxString.length() > 0) {
			resultsBoxString ="";
			resultsBox.setText(resultsBoxString);
		}
		else
			super.onBackPressed();
	}
	
	public void buttonOnClick(View v) {
		
		boolean allowDot, allowAdding;
		int len = resultsBoxString.length();
		
		// A dot is allowed only once, after at least one digit and while the string is at most 6
		// characters.
		allowDot = (!(resultsBoxString.contains(".")) && (len > 0) && (len < 7)? true: false);
		
		int dot = resultsBoxString.lastIndexOf('.');
		// Without a dot, up to 6 integer digits are accepted. After a dot, a digit is accepted
		// only while fewer than two decimals exist and the length is under 9. Example: "12.3" has
		// len 4 and dot 2, and 2 >= 2 allows "12.34". Then len 5 gives 2 >= 3, which blocks a
		// third decimal.
		allowAdding = (((dot == -1) && (len < 6)) || 
				((dot != -1) && (len < 9) && (dot >= len-2)) ? true: false);
		
		switch(v.getId()) {
			case R.id.b1:
				if(allowAdding)
					resultsBoxString += "1";
				break;
			case R.id.b2:
				if(allowAdding)
					resultsBoxString += "2";
				break;
			case R.id.b3:
				if(allowAdding)
					resultsBoxString += "3";
				break;
			case R.id.b4:
				if(allowAdding)
					resultsBoxString += "4";
				break;
			case R.id.b5:
				if(allowAdding)
					resultsBoxString += "5";
				break;
			case R.id.b6:
				if(allowAdding)
					resultsBoxString += "6";
				break;
			case R.id.b7:
				if(allowAdding)
					resultsBoxString += "7";
				break;
			case R.id.b8:
				if(allowAdding)
					resultsBoxString += "8";
				break;
			case R.id.b9:
				if(allowAdding)
					resultsBoxString += "9";
				break;
			case R.id.b0:
				if(allowAdding)
					resultsBoxString += "0";
				break;
			case R.id.bdot:
				if(allowDot)
					resultsBoxString += ".";
				break;
			// Clear deletes the last character; for a string of length one or zero it yields the
			// empty string.
			case R.id.clear:
				if(resultsBoxString.length()>1)
					resultsBoxString = resultsBoxString.substring(0, resultsBoxString.length()-1);
				else
					resultsBoxString = "";
				break;
				
		}
		
		resultsBox.setText(resultsBoxString);
	}
	
	public void sendOnClick(View v) {
		double amount;
		
		int len = resultsBoxString.length();
		int dot = resultsBoxString.lastIndexOf('.');
		
		try {
			// Rejects an empty string, a leading dot and a trailing dot such as "12.". A zero
			// amount is rejected after parsing.
			if((len > 0) &&(dot!= 0) && (dot!=len-1)) {
				amount = Double.parseDouble(resultsBoxString);
				if(amount > 0) {
					Preferences prefs = new Preferences(this);
					// With "invoice-input" on, the invoice screen takes over and this screen
					// closes only if that screen returns RESULT_OK (see onActivityResult).
					if(prefs.getPrefBool("invoice-input", false)) {
						Intent intent = new Intent(this,InvoiceInputActivity.class);
	                    intent.putExtra("strAmount", resultsBoxString);
	                    intent.putExtra("curPos", spCurrencies.getSelectedItemPosition());
	                    startActivityForResult(intent, 0);
					}
                    else {
                    	Intent intent = new Intent(this, TransactionActivity.class);
				
						intent.putExtra("action",TraActType.ACTION_SELL_AM);
						intent.putExtra("strAmount", resultsBoxString);
						intent.putExtra("curPos", spCurrencies.getSelectedItemPosition());
						intent.putExtra("invoice", "");
				
						startActivity(intent);
						
						// The direct path closes this screen right away, so back from the
						// transaction does not return to the keypad.
						finish();
                    }
				}
			}
		} catch(NumberFormatException e) {
			
		}
		
		
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancel on the invoice screen, keeps the keypad open with the
        // typed amount.
        if(resultCode == RESULT_OK) {
        	finish();
        }
    }    
}
