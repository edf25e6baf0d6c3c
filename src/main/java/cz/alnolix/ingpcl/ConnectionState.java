/*
 * Tracks whether the internet, the card terminal, the taxi meter and the printer are connected,
 * and shows this in the main activity's status area. The constructor looks up the four status
 * icons once. setTaxi and setTpd store flags supplied by other code, while renew reads the
 * terminal state from the activity and asks ConnectivityManager whether the active network is up.
 * The redraw runnable reads those fields, the "trx-started" preference and the selected devices in
 * General, then rebuilds each icon and label and the sell and closure buttons. Call renew before
 * redraw so the terminal and internet parts are current, and run redraw on the UI thread because
 * it changes views.
 */
package cz.alnolix.ingpcl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cz.alnolix.ingpcl.services.TerminalState;
import cz.alnolix.ingpcl.taxi.General;
import cz.alnolix.ingpcl.utils.Preferences;
import cz.alnolix.mposservice.R;

public class ConnectionState {
	private ImageView iv_Internet;		// Connection with Internet / Připojení na internet
	private ImageView iv_Terminal;		// Connection with Terminal / Připojení na terminál
	private ImageView iv_Taxi;			// Connection with Taxi / Připojení na taxametr
	private ImageView iv_TPD;			// Connection with Printer / Připojení na tiskárnu
	
	/**
	 * Starts as UNAVAILABLE, which redraw handles in its last else branch: disconnected text, red
	 * icon and disabled buttons until renew is first called.
	 */
	private TerminalState terminalState = TerminalState.UNAVAILABLE;
	private boolean isInternet = false;
	/**
	 * The taxi and printer flags change only through setTaxi and setTpd, because renew does not
	 * touch them.
	 */
	private boolean isTaxi = false;
	private boolean isTPD = false;
	
	private Preferences pref;
	
	private MainActivity mainActivity;

	/**
	 * Build this after the activity's layout is set, because the icons are looked up only here. An
	 * icon missing from the layout stays null, and redraw then skips that whole section, its text
	 * included.
	 */
	public ConnectionState(MainActivity ref) {
		mainActivity = ref;
		
		pref = new Preferences(mainActivity);
		
		// Image views
		iv_Internet = (ImageView) mainActivity.findViewById(R.id.info_inet);
		iv_Terminal = (ImageView) mainActivity.findViewById(R.id.info_tm);
		iv_Taxi = (ImageView) mainActivity.findViewById(R.id.info_taxi);
		iv_TPD = (ImageView) mainActivity.findViewById(R.id.info_tpd);
	}
	
	public void setTaxi(boolean state) {
		isTaxi = state;
	}

	public void setTpd(boolean state) {
		isTPD = state;
	}
	
	public void renew() {
		// The terminal state is taken from the activity as it stands at this call. Nothing here
		// listens for later changes, so the display stays stale until renew and redraw run again.
		terminalState = mainActivity.getTerminalBTState();
		// Select active network
		ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, so null counts as no
		// internet, just like a network that is present but not connected.
		isInternet = activeNetwork != null && activeNetwork.isConnected();
	}
	
	/**
	 * Redraw runnable used to update information
	 */
	public Runnable redraw = new Runnable() {
		@Override
		public void run() {
			SpannableStringBuilder ssb;
			int start;
			
			// Read again on every redraw. While a transaction is marked as started, the sell and
			// closure buttons stay disabled even when the terminal is available.
			boolean inTrx = pref.getPrefBool("trx-started", false);

			// Terminal
			if ( iv_Terminal != null ) {
				// Jmeno terminalu
				ssb = new SpannableStringBuilder();
				start = 0;

				if ( General.selectedBTCompanion != null && General.selectedBTCompanion.getName() != null ) 
					ssb.append(General.selectedBTCompanion.getName());
				else 
					ssb.append(mainActivity.getResources().getString(R.string.txtTerm) + " ");
				// The bold span covers the whole device name, from 0 to the current length.
				ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				// Stav terminalu
				ssb.append(" ");
				// start marks where the status word begins, so the bold and colour spans cover
				// only that word. For example, the name "T1" plus the space gives length 3, so the
				// spans run from 3 to the end of the status word.
				start = ssb.length();
				// The buttons can be enabled only in this state, and only when no transaction is
				// in progress. BUSY, FAILURE and every other state grey them out.
				if (terminalState == TerminalState.AVAILABLE) {
					ssb.append(mainActivity.getResources().getString(R.string.txtTmCon));
					ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mainActivity, R.color.my_available)), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				    // The full stop is appended after the spans are set with
				    // SPAN_EXCLUSIVE_EXCLUSIVE, so the spans do not grow over it and it stays
				    // unstyled.
				    ssb.append(".");
				    start = ssb.length();
				    iv_Terminal.setImageResource(R.drawable.cardterminalgreen);
				    // Enabled buttons get the red background and white text, and disabled ones get
				    // gray with black text, so their look always matches their enabled state.
				    if ( !inTrx ) {
				    	Button button = (Button) mainActivity.findViewById(R.id.button_sell);
				    	button.setEnabled(true);
				    	button.setBackgroundResource(R.drawable.back_button_red);
				    	button.setTextColor(ContextCompat.getColor(mainActivity, R.color.my_font_white));
			    	
				    	button = (Button) mainActivity.findViewById(R.id.button_closure);
				    	button.setEnabled(true);
				    	button.setBackgroundResource(R.drawable.back_button_red);
				    	button.setTextColor(ContextCompat.getColor(mainActivity, R.color.my_font_white));
				    }
				    else {
				    	Button button = (Button) mainActivity.findViewById(R.id.button_sell);
				    	button.setEnabled(false);
				    	button.setBackgroundResource(R.drawable.back_button_gray);
				    	button.setTextColor(ContextCompat.getColor(mainActivity, R.color.my_font_black));
			    	
				    	button = (Button) mainActivity.findViewById(R.id.button_closure);
				    	button.setEnabled(false);
				    	button.setBackgroundResource(R.drawable.back_button_gray);
				    	button.setTextColor(ContextCompat.getColor(mainActivity, R.color.my_font_black));
				    }
				}
				else if (terminalState == TerminalState.BUSY) {
					ssb.append(mainActivity.getResources().getString(R.string.txtTmBusy));
					ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    	ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mainActivity, R.color.my_available)), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				    ssb.append(".");
				    start = ssb.length();
				    iv_Terminal.setImageResource(R.drawable.cardterminalgreen);
				    Button button = (Button) mainActivity.findViewById(R.id.button_sell);
			    	button.setEnabled(false);
			    	button.setBackgroundResource(R.drawable.back_button_gray);
			    	button.setTextColor(ContextCompat.getColor(mainActivity, R.color.my_font_black));
			    	
		    		button = (Button) mainActivity.findViewById(R.id.button_closure);
			    	button.setEnabled(false);
			    	button.setBackgroundResource(R.drawable.back_button_gray);
			    	button.setTextColor(ContextCompat.getColor(mainActivity, R.color.my_font_black));
				}
				else if (terminalState == TerminalState.FAILURE) {
					ssb.append(mainActivity.getResources().getString(R.string.txtTmFailure));
					ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    	ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mainActivity, R.color.my_not_available)), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				    ssb.append(".");
				    start = ssb.length();
				    iv_Terminal.setImageResource(R.drawable.cardterminalred);
				    Button button = (Button) mainActivity.findViewById(R.id.button_sell);
			    	button.setEnabled(false);
			    	button.setBackgroundResource(R.drawable.back_button_gray);
			    	button.setTextColor(ContextCompat.getColor(mainActivity, R.color.my_font_black));
			    	
		    		button = (Button) mainActivity.findViewById(R.id.button_closure);
			    	button.setEnabled(false);
			    	button.setBackgroundResource(R.drawable.back_button_gray);
			    	button.setTextColor(ContextCompat.getColor(mainActivity, R.color.my_font_black));
				}
				else {
				    ssb.append(mainActivity.getResources().getString(R.string.txtTmDis));
				    ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);     
				    ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mainActivity, R.color.my_not_available)), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				    ssb.append(".");
				    start = ssb.length();
				    iv_Terminal.setImageResource(R.drawable.cardterminalred);
				    Button button = (Button) mainActivity.findViewById(R.id.button_sell);
			    	button.setEnabled(false);
			    	button.setBackgroundResource(R.drawable.back_button_gray);
			    	button.setTextColor(ContextCompat.getColor(mainActivity, R.color.my_font_black));
			    	
		    		button = (Button) mainActivity.findViewById(R.id.button_closure);
			    	button.setEnabled(false);
			    	button.setBackgroundResource(R.drawable.back_button_gray);
			    	button.setTextColor(ContextCompat.getColor(mainActivity, R.color.my_font_black));
				}
			    
			    // Pole pro jmeno terminalu
			    TextView tv1 = (TextView) mainActivity.findViewById(R.id.text_tm);
			    if ( tv1 != null )
			    	tv1.setText(ssb);  
			}
		  
	    	// Internet
		    if ( iv_Internet != null ) {
		    	ssb = new SpannableStringBuilder();
		    	start = 0;

		    	ssb.append(mainActivity.getResources().getString(R.string.txtNet));
		    	ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	ssb.append(" ");
		    	start = ssb.length();
		    	// This reflects only the isInternet value from the last renew call.
		    	if (isInternet) {
		    		ssb.append(mainActivity.getResources().getString(R.string.txtNetCon));
		    		ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mainActivity, R.color.my_available)), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		ssb.append(".");
		    		iv_Internet.setImageResource(R.drawable.internetgreen);
		    	} else {
		    		ssb.append(mainActivity.getResources().getString(R.string.txtNetDis));
		    		ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mainActivity, R.color.my_not_available)), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		ssb.append(".");
		    		iv_Internet.setImageResource(R.drawable.internetred);
		    	}
		    	
			    // Pole pro informaci o připojení k internetu
			    TextView tv2 = (TextView) mainActivity.findViewById(R.id.text_inet);
			    if ( tv2 != null )
			    	tv2.setText(ssb);
		    }
			  
			// Taxametr
			if ( iv_Taxi != null ) {
				ssb = new SpannableStringBuilder();
				start = 0;
				ssb.append(mainActivity.getResources().getString(R.string.txtTax));
				ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.append(" ");
				start = ssb.length();
				
				// With no selected taximeter the device counts as not set up: it gets the gray
				// icon and the disabled colour whatever isTaxi holds.
				if ( General.selectedTaximeter != null ) {
					// isTaxi matters only when a taximeter is selected, and chooses between the
					// green and red variants.
					if (isTaxi) {
						ssb.append(mainActivity.getResources().getString(R.string.txtTaxCon));
						ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mainActivity, R.color.my_available)), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ssb.append(".");
						start = ssb.length();
						iv_Taxi.setImageResource(R.drawable.taxigreen);
					} else {
						ssb.append(mainActivity.getResources().getString(R.string.txtTaxDis));
						ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mainActivity, R.color.my_not_available)), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ssb.append(".");
						start = ssb.length();
						iv_Taxi.setImageResource(R.drawable.taxired);
					}
				} else {
					ssb.append(mainActivity.getResources().getString(R.string.txtTaxNot));
					ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mainActivity, R.color.my_disabled)), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.append(".");
					start = ssb.length();
					iv_Taxi.setImageResource(R.drawable.taxigray);
				}
			    
			    // Pole pro informaci o připojení k taxametru
				TextView tv3 = (TextView) mainActivity.findViewById(R.id.text_taxi);
			    if ( tv3 != null )
					tv3.setText(ssb);
			}

		    // Tiskárna
		    if ( iv_TPD != null ) {
		    	ssb = new SpannableStringBuilder();
		    	start = 0;
		    	ssb.append(mainActivity.getResources().getString(R.string.txtTPD));
		    	ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	ssb.append(" ");
		    	start = ssb.length();
		    	
				// Same three-way choice as the taxi section: no selected printer gives gray,
				// otherwise isTPD picks green or red.
				if ( General.selectedTpd != null ) {
			    	if (isTPD) {
			    		ssb.append(mainActivity.getResources().getString(R.string.txtTPDCon));
			    		ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    		ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mainActivity, R.color.my_available)), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    		ssb.append(".");
			    		start = ssb.length();
			    		iv_TPD.setImageResource(R.drawable.printergreen);
			    	} else {
			    		ssb.append(mainActivity.getResources().getString(R.string.txtTPDDis));
			    		ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    		ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mainActivity, R.color.my_not_available)), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    		ssb.append(".");
			    		start = ssb.length();
			    		iv_TPD.setImageResource(R.drawable.printerred);
			    	}
				} else {
					ssb.append(mainActivity.getResources().getString(R.string.txtTPDNot));
		    		ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mainActivity, R.color.my_disabled)), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		ssb.append(".");
		    		start = ssb.length();
		    		iv_TPD.setImageResource(R.drawable.printergray);
				}
		    		    	
			    // Pole pro informaci o připojení k tiskárně
			    TextView tv4 = (TextView) mainActivity.findViewById(R.id.text_tpd);
			    if ( tv4 != null )
			    	tv4.setText(ssb);
		    }
		}
	};
}
