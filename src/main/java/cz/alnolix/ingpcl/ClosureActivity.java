/*
 * Shows a closure receipt in a WebView and, when started with the send flag, first runs a new
 * closure on the terminal. The command is started by a WorkTask from whichever comes last: the
 * bind callback or one of two broadcasts, with alreadyRun limiting it to one run. The WorkTask
 * result flows through storeResult into cls and is rendered by updateGUIAfterWork. Between
 * onResume and onPause a PeripUpdateStateThread polls peripRenew and drives peripRedraw for the
 * print button. The receipt can then be printed or emailed.
 */
package cz.alnolix.ingpcl;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cz.alnolix.ingpcl.db.Closure;
import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.ingpcl.services.StorableResult;
import cz.alnolix.ingpcl.services.TerminalState;
import cz.alnolix.ingpcl.services.UpdatableGUI;
import cz.alnolix.ingpcl.taxi.General;
import cz.alnolix.ingpcl.utils.MyUtils;
import cz.alnolix.ingpcl.utils.PeripRedrawable;
import cz.alnolix.ingpcl.utils.PeripRenewable;
import cz.alnolix.ingpcl.utils.PeripState;
import cz.alnolix.ingpcl.utils.PeripType;
import cz.alnolix.ingpcl.utils.PeripUpdateStateThread;
import cz.alnolix.ingpcl.utils.Preferences;
import cz.alnolix.mposservice.R;

public class ClosureActivity extends IngServiceActivity implements UpdatableGUI, StorableResult, Dismissable,
	WorkTaskGUIUpdatable, PeripRedrawable, PeripRenewable {

	/**
	 * Intent extra keys: the send flag chooses between running a new closure and showing the
	 * Closure passed under INTENT_CLS.
	 */
	protected static final String INTENT_FLAG_SEND = "flag_send";	
	protected static final String INTENT_CLS = "cls";	

	protected ProgressDialog progressDialog;
	/**
	 * Set once a closure command is started, so the bind callback and both broadcasts together
	 * start at most one WorkTask per activity instance.
	 */
	private boolean alreadyRun;
	private boolean flagSend;
	/**
	 * Closure being shown; null until one is passed in or parsed from a successful result, and
	 * printing and emailing do nothing while it is null.
	 */
	private Closure cls;
	private WebView webView;
	private Preferences pref;
	private PeripUpdateStateThread updater;
	
	/**
	 * Listens for service binding and terminal state changes so a pending closure starts as soon
	 * as the terminal is AVAILABLE, whichever event arrives last.
	 */
	private BroadcastReceiver myBroadcastReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cz.alnolix.ingpcl.intent.action.PCL_BIND_CHANGED")) {
				String state = intent.getStringExtra("state");
				if ("BIND".equalsIgnoreCase(state)) {
					// The terminal state is re-read from the service rather than trusting the
					// broadcast's state extra alone.
					if (flagSend && !alreadyRun && ingCzService.getTerminalState() == TerminalState.AVAILABLE) {
						new WorkTask(ClosureActivity.this, ClosureActivity.this, "CMD=CLOSURE", ingCzService, ClosureActivity.this).execute((Void[]) null);
						alreadyRun = true;
					}
				}
			} else if (intent.getAction().equals("cz.alnolix.ingpcl.intent.action.TERM_STATE_CHANGED")) {
				String state = intent.getStringExtra("state");
				if ("AVAILABLE".equalsIgnoreCase(state)) {
					if (flagSend && !alreadyRun && ingCzService.getTerminalState() == TerminalState.AVAILABLE) {
						new WorkTask(ClosureActivity.this, ClosureActivity.this, "CMD=CLOSURE", ingCzService, ClosureActivity.this).execute((Void[]) null);
						alreadyRun = true;
					}
				}
			}
		}
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The receiver is registered before super.onCreate so it is already listening while the
		// base class's onCreate runs; onDestroy unregisters it.
		alreadyRun = false;
		pref = new Preferences(this);	
		
		IntentFilter intentfilter=new IntentFilter("cz.alnolix.ingpcl.intent.action.PCL_BIND_CHANGED");
		intentfilter.addAction("cz.alnolix.ingpcl.intent.action.TERM_STATE_CHANGED");
		registerReceiver(myBroadcastReceiver, intentfilter);
		
		super.onCreate(savedInstanceState);
		// A selected TPD switches to the TPD layout variant; peripRedraw null-checks the print
		// button, so a layout without it is handled.
		if (General.selectedTpd != null) {
			setContentView(R.layout.activity_closure_tpd);
		} else {
			setContentView(R.layout.activity_closure);
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Intent in = getIntent();
		flagSend = in.getBooleanExtra(INTENT_FLAG_SEND, false);
		cls = (Closure)in.getSerializableExtra(INTENT_CLS);
		
		webView = (WebView) findViewById(R.id.rcptCls);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setFocusable(false);
        webView.setClickable(false);
        webView.setFocusableInTouchMode(false);
        // Returning true cancels every link navigation, so the receipt page stays loaded.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });   
		
		// In send mode this dialog stays up until storeResult dismisses it; back cancels it but a
		// touch outside does not.
		if (flagSend) {
			progressDialog = ProgressDialog.show(this, getResources().getText(R.string.textClosure), getResources().getText(R.string.textClosure));	
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
		} else {
			// A closure that fails to render leaves an empty page rather than an error.
			String htmlBody = "";
			if (cls != null) {
				try {
					htmlBody = MyUtils.createMailBodyRcptCls(cls.toMap(), false, null);			        	
				} catch (BadInputException e) {
				}
			}
			webView.loadDataWithBaseURL(null, htmlBody, "text/html", "UTF-8", null);
		}
		
		String email = pref.getPrefString("email-closure", null);
		EditText et = (EditText)findViewById(R.id.editEmail);
		// Only an address longer than one character is restored, with the cursor placed after its
		// last character.
		if (email != null && email.length() > 1) {
			et.setText(email);
			et.setSelection(email.length());
		}
		
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(myBroadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		// A fresh updater is started on every resume with this activity as both callbacks and 5000
		// as its last argument; onPause interrupts it, so only one polls while the screen is in
		// front.
		updater = new PeripUpdateStateThread(this, this, 5000);
		updater.start();		
	}
	
	@Override
	protected void onPause() {
		super.onPause();	
		if (updater != null) {
			updater.interrupt();
			updater = null;
		}
	}	
	
	@Override
	public void peripRedraw(final PeripType type, final PeripState newState) {
		switch (type) {
		case PERIP_PRINTER:
			// This can be called off the UI thread, so the button changes are posted to it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {	
					Button bPrint = (Button) ClosureActivity.this.findViewById(R.id.buttonCLSPrintTPD);
					if (bPrint != null) {
						// An available printer gives an enabled red button; any other state
						// disables it and turns it gray.
						if (newState == PeripState.STATE_AVAILABLE) {
							bPrint.setEnabled(true);
							bPrint.setTextColor(ContextCompat.getColor(ClosureActivity.this, R.color.my_font_white));
							bPrint.setBackgroundResource(R.drawable.back_button_red);
						} else {
							bPrint.setEnabled(false);
							bPrint.setTextColor(ContextCompat.getColor(ClosureActivity.this, R.color.my_font_black));
							bPrint.setBackgroundResource(R.drawable.back_button_gray);
						}
					}							
				}			});
			break;		
		default:
			break;
		}
	}	

	@Override
	public PeripState peripRenew(PeripType type) {
		// Starts as UNAVAILABLE, so any type other than the printer, or an unbound service,
		// reports unavailable.
		PeripState ret = PeripState.STATE_UNAVAILABLE;
		switch (type) {
		case PERIP_PRINTER:
			if (mBound && ingCzService != null) {
				if (ingCzService.printerIsConnected()) {
					ret = PeripState.STATE_AVAILABLE;
				}
			}
			break;
		default:
			break;
		}
		return ret;	
	}
	
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }	
	
    @Override
	public void activityBindService(IngCZService service) {
		super.activityBindService(service);      	
		// Wakes the updater if it is waiting on its own monitor, so the printer state is rechecked
		// now that the service is bound.
		if (updater != null) {
			synchronized(updater) {	
				updater.notify();
			}
		}
		// Covers a terminal that is already AVAILABLE at bind time, when no state-change broadcast
		// may follow.
		if (flagSend && !alreadyRun && ingCzService.getTerminalState() == TerminalState.AVAILABLE) {
			new WorkTask(this, this, "CMD=CLOSURE", ingCzService, this).execute((Void[]) null);
			alreadyRun = true;
		}
    }

	@Override
	public void storeResult(boolean success, String result) {
		// The dialog dismissed here is the send-mode one from onCreate. cls is cleared before
		// parsing, so a failed or unparsable result leaves it null for updateGUIAfterWork.
		progressDialog.dismiss();
		cls = null;
		if (success) {
			try {
				cls = new Closure(result);
			} catch (BadInputException e) {
				cls = null;
			}		
		}
	}

	@Override
	public void updateGUIAfterWork() {
		String htmlBody = "";
		if (cls != null) {
			try {
				htmlBody = MyUtils.createMailBodyRcptCls(cls.toMap(), false, null);			        	
			} catch (BadInputException e) {
			}
		}
		webView.loadDataWithBaseURL(null, htmlBody, "text/html", "UTF-8", null);
		// A null closure means the command failed or its result did not parse; the user gets a
		// toast and the activity closes.
		if (cls == null) {
			Toast t =  Toast.makeText(this, getResources().getText(R.string.textClosureFailed), Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			finish();		
		}	
	}
    

	/**
	 * Both runnables change the dialog message and are posted to the UI thread by updateGUI.
	 */
	Runnable sending = new Runnable() {
		@Override
		public void run() {
		    progressDialog.setMessage(getResources().getText(R.string.textSendingRequest));
		}
	};
	  
	Runnable receiving = new Runnable() {
		@Override
		public void run() {
		    progressDialog.setMessage(getResources().getText(R.string.textWaiting));
		}
	};
	  
	/**
	 * Only SENDING and RECEIVING change the message; every other state is ignored.
	 */
	@Override
	public void updateGUI(StateOfTask state) {
		switch (state) {
		case SENDING:
			runOnUiThread(sending);
			break;
		case RECEIVING:
			runOnUiThread(receiving);
			break;		
		default:	
			break;
		}			
	}
	
	public void printOnTPDOnClick(View v) {
		if (cls == null) {
			return;
		}
		// The enableHale resource picks the printer path: halePrint gets text 28 columns wide with
		// "\r" as line separator, and printerPrint gets 32 columns with an empty separator.
		if (getResources().getBoolean(R.bool.enableHale)) {
			String NEW_LINE = "\r";
			int WIDTH = 28;
			ingCzService.halePrint(cls.toAsciiString(WIDTH, NEW_LINE));
		} else {
			String NEW_LINE = "";
			int WIDTH = 32;
			ingCzService.printerPrint(cls.toAsciiString(WIDTH, NEW_LINE));
		}
	}	

	public void sendOnClick(View v) {
		if (cls == null) {
			IngCZService.PclLog.i(this, "PCL", "closure is null...");
		} else {
			String body;
			try {
				body = MyUtils.createMailBodyRcptCls(cls.toMap(), false, null);			        	
			} catch (BadInputException e) {
				return;
			}
			EditText et = (EditText)findViewById(R.id.editEmail);
			String email = et.getText().toString();
			// Nothing is sent when the body renders empty or the address field is empty; otherwise
			// the address is saved under "email-closure" for the next onCreate to prefill.
			if (body.length() > 0 && email.length() > 0) {
				pref.setPrefString("email-closure", email);
					
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.textEmail), getResources().getString(R.string.textSending));	
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				EmailConnection gmail = new EmailConnection(email, "Uzávěrka", body, this);
				gmail.sendMail();
			}
		}
	}	
	
	@Override
	public void dismissProgressDialog() {
		progressDialog.dismiss();		
	}
	
	@Override
	public void infoEnd(boolean isEmail, boolean success) {
		if (isEmail) {
			if (success)
				Toast.makeText(this, getResources().getString(R.string.emailSendOK), Toast.LENGTH_SHORT).show();
			else 
				Toast.makeText(this, getResources().getString(R.string.emailSendKO), Toast.LENGTH_SHORT).show();
		} else {
			if (success)
				Toast.makeText(this, getResources().getString(R.string.smsSendOK), Toast.LENGTH_SHORT).show();
			else 
				Toast.makeText(this, getResources().getString(R.string.smsSendKO), Toast.LENGTH_SHORT).show();
		}
	}	
}
