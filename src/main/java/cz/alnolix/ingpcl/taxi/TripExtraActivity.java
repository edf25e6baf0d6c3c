/*
 * Asks for an optional extra amount on top of a trip's price and then starts the card sale. The
 * trip record comes from TripDataShowActivity, and the screen closes at once if it is missing. The
 * full price is shown with a CZK suffix. An input filter limits the extra amount field to six
 * digits before the decimal point and two after it. Pay converts the entered text with
 * MyUtils.convertAmount and starts TransactionActivity as a trip sale with the record and the
 * extra; either button closes this screen.
 */
package cz.alnolix.ingpcl.taxi;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.alnolix.ingpcl.TransactionActivity;
import cz.alnolix.ingpcl.db.InternalTripData;
import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.ingpcl.utils.MyUtils;
import cz.alnolix.ingpcl.utils.TraActType;
import cz.alnolix.mposservice.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TripExtraActivity extends IngServiceActivity {

	InternalTripData td;
	public static final String INTENT_TD_OBJ = "td";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		this.td = (InternalTripData)intent.getSerializableExtra(INTENT_TD_OBJ);
		if(this.td == null) {
			finish();
			return;
		}
		
		setContentView(R.layout.activity_trip_extra);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		TextView tv = (TextView)findViewById(R.id.tripamount);
		if(tv != null){
			// getFullPrice is in hundredths. For example, "12350" becomes 123.5 and is shown as
			// "123.5 CZK", because double-to-string formatting drops the trailing zero.
			double price = Double.parseDouble(this.td.getFullPrice()) / (double)100;
			tv.setText(price + " CZK");
		}
		
		EditText et = (EditText)findViewById(R.id.tripextraamount);
		et.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(6,2)});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public void payOnClick(View v) {
		EditText et = (EditText)findViewById(R.id.tripextraamount);
		
		String extra = et.getText().toString();
		extra = MyUtils.convertAmount(extra);
		
        Intent intent = new Intent(TripExtraActivity.this, TransactionActivity.class);
        // The "action" key selects a trip sale, and the converted extra travels under "td_ext"
        // next to the record.
        intent.putExtra("action", TraActType.ACTION_SELL_TD);
        intent.putExtra(INTENT_TD_OBJ, this.td);
        intent.putExtra("td_ext", extra);
        startActivity(intent);
        finish();
	}

	public void cancelOnClick(View v) {
		finish();
	}
	
	class DecimalDigitsInputFilter implements InputFilter {

	    Pattern mPattern;

	    public DecimalDigitsInputFilter(int digitsBeforeZero,int digitsAfterZero) {
	        // With 6 and 2 the pattern is [0-9]{0,6}+((\.[0-9]{0,2})?)||(\.)? . The empty middle
	        // alternative accepts an empty field, and the last one accepts a lone "." so typing
	        // can start with the point.
	        mPattern=Pattern.compile("[0-9]{0,"+(digitsBeforeZero)+"}+((\\.[0-9]{0,"+(digitsAfterZero)+"})?)||(\\.)?");
	    }

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			
			// Builds the text as it would look after the edit: the unchanged prefix, then the new
			// characters, then the unchanged suffix.
			CharSequence editText = TextUtils.concat(dest.subSequence(0, dstart), source.subSequence(start, end), dest.subSequence(dend, dest.length()));
			Matcher matcher=mPattern.matcher(editText);
            // Example: with "123456" in the field, typing "7" gives "1234567", which fails to
            // match, so "" is returned and the key is dropped.
            if(!matcher.matches()) {
                // When fewer characters are inserted than replaced, the rejected edit is a
                // deletion, and returning the replaced span puts those characters back.
                if(end - start < dend - dstart) //deleting char
                    return dest.subSequence(dstart, dend);
                else
                    return "";
            }

            // Returning null tells Android to accept the edit unchanged.
            return null;
		}

	}
}
