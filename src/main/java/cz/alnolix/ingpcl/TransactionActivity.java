/*
 * Shows a card transaction receipt and runs the terminal operations around it: a sale, a duplicate
 * of the last transaction, a signature re-check, and a reversal or refund of the shown
 * transaction. onCreate reads the action and its data from the launching intent and builds the
 * layout. The operation itself waits in handleStartup until the service is bound and the terminal
 * is not UNAVAILABLE; either activityBindService or a bind or terminal-state broadcast can trigger
 * it, and alreadyRun stops it from starting twice. Each operation runs in a DoTransactionExTask
 * that gets this activity as its result sink, and updateGUIAfterWork switches on what
 * storeTRXResult stored, so the store must come first. A PeripUpdateStateThread created in
 * onResume gets this activity as both peripRenew source and peripRedraw target, which keep the
 * cancel and print buttons in step with the hardware.
 */
package cz.alnolix.ingpcl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import cz.alnolix.ingpcl.db.InternalTripData;
import cz.alnolix.ingpcl.db.Transaction;
import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.ingpcl.services.RcptType;
import cz.alnolix.ingpcl.services.StorableResult;
import cz.alnolix.ingpcl.services.StorableTRXResult;
import cz.alnolix.ingpcl.services.TerminalState;
import cz.alnolix.ingpcl.services.TransactionResult;
import cz.alnolix.ingpcl.services.TransactionType;
import cz.alnolix.ingpcl.services.UpdatableGUI;
import cz.alnolix.ingpcl.taxi.General;
import cz.alnolix.ingpcl.utils.MyUtils;
import cz.alnolix.ingpcl.utils.PeripRedrawable;
import cz.alnolix.ingpcl.utils.PeripRenewable;
import cz.alnolix.ingpcl.utils.PeripState;
import cz.alnolix.ingpcl.utils.PeripType;
import cz.alnolix.ingpcl.utils.PeripUpdateStateThread;
import cz.alnolix.ingpcl.utils.Preferences;
import cz.alnolix.ingpcl.utils.TraActType;
import cz.alnolix.mposservice.R;

public class TransactionActivity extends
		IngServiceActivity implements Dismissable, WorkTaskGUIUpdatable, StorableTRXResult, PeripRedrawable, PeripRenewable {

	/**
	 * Action requested by the launching intent; it picks the startup path in handleStartup and the
	 * cancel button's role in prepareGui and TermCapabHandler.
	 */
	private TraActType actionType;
	/**
	 * Set by storeTRXResult; for a duplicata only a true value leads to showing the receipt,
	 * otherwise the declined dialog appears.
	 */
	private boolean newlyPersisted;
	private Transaction newTrx;
	/**
	 * Null until storeTRXResult runs; updateGUIAfterWork switches on it, and switching on a null
	 * enum throws NullPointerException.
	 */
	private TransactionResult result;
	/**
	 * Trip data for ACTION_SELL_TD, used only when the enableHale resource is true; on approval it
	 * is marked paid by card and sent back to the service.
	 */
	private InternalTripData itd;
	private String extraamount;
	/**
	 * Guards handleStartup: once true, neither a later broadcast nor a rebind starts the operation
	 * again; zero amounts set it in onCreate so nothing runs.
	 */
	private boolean alreadyRun;
	private Button bCancel;
	private WebView webView; 
	/**
	 * Last receipt HTML loaded into webView; the refund-email button in infoDeclined only sends
	 * when it is non-null.
	 */
	private String htmlBody;
	/**
	 * Amount as a string that must parse with Integer.parseInt; handleStartup sells only when it
	 * is above zero.
	 */
	private String strAmount;
	private String invoice;
	private Transaction trx;
	/**
	 * Index into General.myCurrencies, or -1 to keep the default currency code in handleStartup.
	 */
	private int selCur;
	/**
	 * Type of the operation in flight, NONE at creation; it picks the decline message and the
	 * duplicata branch of updateGUIAfterWork.
	 */
	private TransactionType currentTrxType;
	private DoTransactionExTask task;
	/**
	 * Shared with TermCapabHandler through its tran reference and replaced each time a new
	 * operation or send starts, so dismissProgressDialog always closes the newest one.
	 */
	protected ProgressDialog progressDialog;
	protected AlertDialog alertDialog;
	private boolean exist;

	private Preferences pref;
	
	/**
	 * Keys of the extras onCreate reads from the launching intent.
	 */
	public static final String INTENT_CUR_POS = "curPos";
	public static final String INTENT_ACTION = "action";
	public static final String INTENT_AMOUNT_STR = "strAmount";
	public static final String INTENT_INVOICE = "invoice";
	public static final String INTENT_TRX_OBJ = "trx";
	public static final String INTENT_TD_OBJ = "td";
	public static final String INTENT_TD_EXT = "td_ext";
	
	/**
	 * Created in onResume and interrupted and cleared in onPause, so it is null while paused;
	 * service and broadcast callbacks notify its monitor to prompt an early refresh.
	 */
	private PeripUpdateStateThread updater;

	// Broadcast receiver
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

		// Both actions first notify the updater's monitor, then, when the state extra is BIND or
		// AVAILABLE (case ignored), start handleStartup on the UI thread if it has not run and the
		// terminal is not UNAVAILABLE.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cz.alnolix.ingpcl.intent.action.PCL_BIND_CHANGED")) {
				if (updater != null)
					synchronized (updater) {
						updater.notify();
					}
				String state = intent.getStringExtra("state");
				if ("BIND".equalsIgnoreCase(state)) {
					if (!alreadyRun && ingCzService.getTerminalState() != TerminalState.UNAVAILABLE)
						runOnUiThread(handleStartup);
				}
			}
			else if (intent.getAction().equals("cz.alnolix.ingpcl.intent.action.TERM_STATE_CHANGED")) {
				if (updater != null)
					synchronized (updater) {
						updater.notify();
					}
				String state = intent.getStringExtra("state");
				if ("AVAILABLE".equalsIgnoreCase(state)) {
					if (!alreadyRun && ingCzService.getTerminalState() != TerminalState.UNAVAILABLE)
						runOnUiThread(handleStartup);
				}
			}				
		}
		
	};
		
	/**
	 * Starts the requested operation once the service is ready; it runs on the UI thread because
	 * it opens dialogs. ACTION_SHOW and ACTION_NONE do nothing here, and sales with a zero amount
	 * are skipped.
	 */
	Runnable handleStartup = new Runnable() {
		
		@Override
		public void run() {
			if (actionType == TraActType.ACTION_DUPLICATA)
				callDuplicata();
			else if (actionType == TraActType.ACTION_VER_SGN)
				reverifySignature();
			else if ((actionType == TraActType.ACTION_SELL_AM || actionType == TraActType.ACTION_SELL_TD) && (Integer.parseInt(strAmount) > 0)) {
				// Not cancelable by back or outside touch, so the sale dialog only closes through
				// the result handlers.
				progressDialog = ProgressDialog.show(TransactionActivity.this, getResources().getString(R.string.textTransaction), getResources().getString(R.string.textInProgress));
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				currentTrxType = TransactionType.SELL;
				String curCode = "203"; // CZK
				// The chosen currency is used only when the index is inside the array; for example
				// selCur 1 with two currencies takes the second code, while -1 or 2 keeps the
				// default.
				if (selCur > -1 && General.myCurrencies.length > selCur) {
					curCode = General.myCurrencies[selCur].curCode;
				}
				IngCZService.PclLog.i(TransactionActivity.this, "MyPCL", "Starting Trx task");
				// Sale arguments: amount, extra amount and invoice from the intent, no original
				// transaction, no signature-failure flag, and the resolved currency code.
				task = new DoTransactionExTask(currentTrxType, TransactionActivity.this, TransactionActivity.this, strAmount, extraamount, invoice, null, ingCzService, TransactionActivity.this, false, curCode);
				task.execute((Void[])null);
				// Set after the task starts so later broadcasts or a rebind cannot start a second
				// sale.
				alreadyRun = true;
			}
		}
		
	};
	
	/**
	 * Only stores the outcome; the screen changes wait for updateGUIAfterWork.
	 */
	@Override
	public void storeTRXResult(TransactionResult result, Transaction trx,
											boolean newlyPersisted) {
		this.result = result;
		newTrx = trx;
		this.newlyPersisted = newlyPersisted;
	}

	/**
	 * Maps the stored outcome to a screen: approval shows the receipt, while decline and
	 * not-started give the declined dialog, and a connection failure gives the failed dialog. Any
	 * other value leaves the progress dialog as it is.
	 */
	@Override
	public void updateGUIAfterWork() {
		switch (result) {
		case TRA_APPROVED:
			// For a duplicata, approval alone is not enough: only a newly persisted transaction is
			// shown, otherwise the user sees the last-transaction-declined message.
			if (currentTrxType == TransactionType.DUPLICATA) {
				if (newlyPersisted)
					duplicataApproved(newTrx);
				else
					infoDeclined();
			}
			else
				infoApproved(newTrx);
			break;
		case TRA_DECLINED: {
			infoDeclined();
			break;
		}
		case TRA_CON_FAILURE: {
			infoFailed();
			break;
		}
		case TRA_NOT_STARTED: {
			infoDeclined();
			break;
		}				
		default:
			break;
		}
	}
	
	/**
	 * Clears trx-started, adopts the returned transaction and rebuilds the layout before touching
	 * webView, because prepareGui replaces the content view and looks the views up again.
	 */
	public void duplicataApproved(Transaction trx) {
		pref.setPrefBool("trx-started", false);
		progressDialog.dismiss();
		this.trx = trx;
		prepareGui();
		// Enabling after prepareGui overrides the disabled state it gives a Reversal button, so
		// the fresh transaction can be reversed at once.
		if (bCancel != null) {
			bCancel.setEnabled(true);
			bCancel.setTextColor(ContextCompat.getColor(this, R.color.my_font_white));
			bCancel.setBackgroundResource(R.drawable.back_button_red);
		}
		
		htmlBody = trx.toHtmlString(true); 
		webView.loadDataWithBaseURL(null, htmlBody, "text/html", "UTF-8", null);
		
		// A duplicata asks for a signature only for a SELL that requires one.
		if (trx.getTrxType() == TransactionType.SELL && trx.isSgnRequired()) {
			// sgn-check stays true while the signature activity is open; onActivityResult clears
			// it whatever the outcome.
			pref.setPrefBool("sgn-check", true);
			Intent i;
			// The sgnCapture resource chooses capture or verification; either way the transaction
			// travels under the key trx with request code 0.
			if (getResources().getBoolean(R.bool.sgnCapture))
				i = new Intent(this, SignatureCaptureActivity.class);
			else
				i = new Intent(this, SignatureVerifyActivity.class);
			i.putExtra("trx", trx);
			startActivityForResult(i, 0);
		}
	}
	
	/**
	 * Same flow as duplicataApproved, but it first records the card payment on the trip data when
	 * enableHale is on, and it asks for a signature for any type that requires one.
	 */
	public void infoApproved(Transaction trx) {
		// This message shows only while updateTD runs, since the dialog is dismissed a few lines
		// later.
		progressDialog.setMessage(getResources().getString(R.string.textStoreToDb));
		if (getResources().getBoolean(R.bool.enableHale)
				&& itd != null) {
			itd.paidByCard();
			// The trip update is sent only while bound; otherwise itd changes only in memory.
			if (mBound && ingCzService != null)
				ingCzService.updateTD(itd);
		}
		pref.setPrefBool("trx-started", false);
		progressDialog.dismiss();
		this.trx = trx;
		prepareGui();
		if (bCancel != null) {
			bCancel.setEnabled(true);
			bCancel.setTextColor(ContextCompat.getColor(this, R.color.my_font_white));
			bCancel.setBackgroundResource(R.drawable.back_button_red);
		}
		
		htmlBody = trx.toHtmlString(true);
		webView.loadDataWithBaseURL(null, htmlBody, "text/html", "UTF-8", null);
		
		if (trx.isSgnRequired()) {
			pref.setPrefBool("sgn-check", true);
			Intent i;
			if (getResources().getBoolean(R.bool.sgnCapture))
				i = new Intent(this, SignatureCaptureActivity.class);
			else
				i = new Intent(this, SignatureVerifyActivity.class);
			i.putExtra("trx", trx);
			startActivityForResult(i, 0);
		}
	}
	
	/**
	 * requestCode is not checked, so every returning activity lands here. Any result other than
	 * RESULT_OK, including backing out, triggers an automatic reversal with isSgnFail true.
	 * RESULT_OK unlocks the terminal and ends signature processing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK)
			reversalOnClickInner(true);
		else {
			ingCzService.unlockTerminal();
			ingCzService.endSgnProccessing();
		}
		pref.setPrefBool("sgn-check", false);
	}
	
	/**
	 * Ends an operation with a declined dialog whose text depends on currentTrxType; for example a
	 * SELL falls through to the generic message.
	 */
	public void infoDeclined() {
		pref.setPrefBool("trx-started", false);
		
		// exist is cleared in onDestroy, so no dialog is built on a finished activity. Each instance
		// has its own.
		if (exist) {
	        progressDialog.dismiss();
			AlertDialog.Builder alBuilder = new AlertDialog.Builder(this);
			alBuilder.setTitle(R.string.textInfo);
			switch (currentTrxType) {
			case REVERSAL:
				alBuilder.setMessage(R.string.textRevDeclined);
				break;
			case REFUND:
				alBuilder.setMessage(R.string.textRefDeclined);
				break;
			case DUPLICATA:
				alBuilder.setMessage(R.string.textLastTrxDeclined);
				break;
			default:
				alBuilder.setMessage(R.string.textTrxDeclined);
				break;
			}
			alBuilder.setCancelable(false);
			// The dialog is not cancelable, so Continue, which finishes the activity, is the only
			// way out apart from the refund email button.
			alBuilder.setNegativeButton(R.string.textContinue, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					finish();
				}});
			
			// Only a declined refund offers to send a refund request by email built from the shown
			// transaction.
			if (currentTrxType == TransactionType.REFUND) {
				alBuilder.setNeutralButton(R.string.textSendEmail, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0,
							int arg1) {
						if (htmlBody != null) {
							String email = "refunds@acquirer.example";
							String s = trx.toHtmlString(false);
				        			// This replaces progressDialog, so the sending dialog is the
				        			// one dismissProgressDialog later closes.
				        			progressDialog = ProgressDialog.show(TransactionActivity.this, getResources().getString(R.string.textEmail), getResources().getString(R.string.textSending));
				        			progressDialog.setCancelable(true);
				        			progressDialog.setCanceledOnTouchOutside(false);
							// The activity is passed as the callback target, which lets
							// dismissProgressDialog and infoEnd be reached from the email sender.
							EmailConnection gmail = new EmailConnection(email, "Požadavek na transakci typu refund", "<html>\n<body>\n\nObchodník požaduje provedení transakce typu refund na základě následující transakce přiložené níže.<br /><br /> \nTento email je generován z aplikace Demo Terminal. <br />Obchodník nemá způsob jak si přečíst případnou reakci na tento email.<br /><br /> \n" + s + "\n</body>\n</html>", TransactionActivity.this);
							gmail.sendMail();
						}
					}});
			}
				      
	        alertDialog = alBuilder.create();
	        alertDialog.show();
		}
	}
	
	/**
	 * Like infoDeclined but with one fixed failure message and only the Continue button, which
	 * finishes the activity.
	 */
	public void infoFailed() {
		pref.setPrefBool("trx-started", false);
		
		if (exist) {
	        progressDialog.dismiss();
			AlertDialog.Builder alBuilder = new AlertDialog.Builder(this);
			alBuilder.setTitle(R.string.textInfo);
			alBuilder.setMessage(R.string.textTrxFailed);
			alBuilder.setCancelable(false);
			alBuilder.setNegativeButton(R.string.textContinue, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					finish();
				}});
	                      
	        alertDialog = alBuilder.create();
	        alertDialog.show();
		}
	}

	/**
	 * Rebuilds the whole screen: one of four layouts chosen by whether trx can be cancelled and
	 * whether General.selectedTpd is set. It also configures the receipt WebView, the cancel
	 * button and the send-method spinner. It runs from onCreate and again after each approval, so
	 * view fields must be reread after it.
	 */
	private void prepareGui() {
		// A null trx counts as cancelable, so sales and duplicatas start on the layouts with a
		// cancel button.
		if (trx != null && !trx.isCancelable()) { // not cancelable
			if (General.selectedTpd != null) // je vybrane tpd
				setContentView(R.layout.activity_transaction_tpd_no_cancel);
			else
				setContentView(R.layout.activity_transaction_no_cancel);			
		}
		else {
			if (General.selectedTpd != null) // je vybrane tpd
				setContentView(R.layout.activity_transaction_tpd);
			else
				setContentView(R.layout.activity_transaction);
		}

		// Repeated from onConfigurationChanged so the screen stays portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		webView = (WebView) findViewById(R.id.rcptTrx);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setFocusable(false);
		webView.setClickable(false);
		webView.setFocusableInTouchMode(false);
		// Returning true for every URL keeps the receipt in place instead of following links.
		webView.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}});
		
		bCancel = (Button)findViewById(R.id.buttonTrxCancel);
		// The button is missing in some layouts, so every use of bCancel checks for null.
		if (bCancel != null) {
			boolean connected = false;
			// Connected only when bound and the terminal reports AVAILABLE; an unbound service
			// counts as not connected.
			if (mBound && ingCzService != null) {
				if (ingCzService.getTerminalState() == TerminalState.AVAILABLE)
					connected = true;
				else
					connected = false;
			}
			
			if (connected) {
				bCancel.setEnabled(true);
				bCancel.setTextColor(ContextCompat.getColor(this, R.color.my_font_white));
				bCancel.setBackgroundResource(R.drawable.back_button_red);
			}
			else {
				bCancel.setEnabled(false);
				bCancel.setTextColor(ContextCompat.getColor(this, R.color.my_font_black));
				bCancel.setBackgroundResource(R.drawable.back_button_gray);
			}
			
			// Any action that runs an operation gets a Reversal button that starts disabled
			// whatever the connection; the approval handlers, reverifySignature or peripRedraw
			// enable it later. SHOW and NONE get a Refund button that keeps the connection-based
			// state.
			if (actionType != TraActType.ACTION_SHOW && actionType != TraActType.ACTION_NONE) {
				bCancel.setText(getResources().getText(R.string.buReversal));
				bCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reversalOnClick(v);
					}
				});
				
				bCancel.setEnabled(false);
				bCancel.setTextColor(ContextCompat.getColor(this, R.color.my_font_black));
				bCancel.setBackgroundResource(R.drawable.back_button_gray);
			} else {
				bCancel.setText(getResources().getText(R.string.buRefund));
				bCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						refundOnClick(v);
					}
				});
			}
		}
		
		// Sets the hint for whatever method is selected when the layout is built; the listener
		// below repeats this on each change and also sets the input type.
		Spinner spin = (Spinner)findViewById(R.id.spinnerMethod);
		if (spin != null) {
			String s = spin.getSelectedItem().toString();
			if (s != null) {
				EditText et = (EditText)findViewById(R.id.editTo);
				if (s.compareTo(getResources().getString(R.string.methodEmail)) == 0) {
					et.setText("");
					et.setHint("name@domain.cz");
				} else if (s.compareTo(getResources().getString(R.string.methodSMS)) == 0) {
					et.setHint("+420123456789");
					et.setText("");
				}
			}
			
			spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		            Spinner spin = (Spinner)findViewById(R.id.spinnerMethod);
		    		if (spin != null) {
		    			String s = spin.getSelectedItem().toString();
		    			if (s != null) {
		    				EditText et = (EditText)findViewById(R.id.editTo);
		    				if (s.compareTo(getResources().getString(R.string.methodSMS)) == 0) {
		    					// Sending SMS needs SEND_SMS; without it the permission is
		    					// requested and the handler returns before changing the input
		    					// field.
		    					if (ContextCompat.checkSelfPermission(TransactionActivity.this,
		    			                Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED ) {
		    						ActivityCompat.requestPermissions(TransactionActivity.this, new String[]{Manifest.permission.SEND_SMS}, 0);
		    						// fall back to e-mail until the permission is granted
		    						ArrayAdapter adapter = (ArrayAdapter) spin.getAdapter();
		    						// Looks up the email entry by comparing labels; if none
		    						// exists, the handler returns with SMS still selected.
		    						for (int position = 0;position < adapter.getCount();position++)
		    						    if (adapter.getItem(position).toString().compareTo(getResources().getString(R.string.methodEmail)) == 0) {
		    						        spin.setSelection(position);
		    						        return;
		    						    }
		    						return;
		    					}
		    				}
		    				
		    				if (s.compareTo(getResources().getString(R.string.methodEmail)) == 0) {
		    					et.setText("");
		    					et.setHint("name@domain.cz");
		    					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		    				} else if (s.compareTo(getResources().getString(R.string.methodSMS)) == 0) {
		    					et.setText("");
		    					et.setHint("+420123456789");
		    					et.setInputType(InputType.TYPE_CLASS_PHONE);
		    				}
		    			}
		    		}
		        }
		        public void onNothingSelected(AdapterView<?> arg0) {
		        }
		    });
		}		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		//check to see if permission granted
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {

		}
	}
	
	/**
	 * The receiver is registered before anything else and removed in onDestroy, so it is active
	 * for the whole lifetime of the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		IntentFilter intentfilter = new IntentFilter("cz.alnolix.ingpcl.intent.action.PCL_BIND_CHANGED");
		intentfilter.addAction("cz.alnolix.ingpcl.intent.action.TERM_STATE_CHANGED");
		registerReceiver(myBroadcastReceiver, intentfilter);
		
		super.onCreate(savedInstanceState);
		exist = true;
		
		Intent in = getIntent();		
		// The intent must carry INTENT_ACTION, since the switch below throws on a null enum.
		actionType = (TraActType)in.getSerializableExtra(INTENT_ACTION);
		currentTrxType = TransactionType.NONE;
		
		pref = new Preferences(this);
		invoice = null;
		trx = (Transaction)in.getSerializableExtra(INTENT_TRX_OBJ);
		
		// Must run before the switch, which uses webView, bCancel and the send button that
		// prepareGui sets up.
		prepareGui();	
		
		switch (actionType) {
		case ACTION_SHOW:
			if (trx != null) {
				htmlBody = trx.toHtmlString(true);
				webView.loadDataWithBaseURL(null, htmlBody, "text/html", "UTF-8", null);
			}				
			break;
		case ACTION_SELL_AM:
			alreadyRun = false;
			// The converted amount must parse as an integer. A zero amount disables sending and
			// cancelling and sets alreadyRun, so no sale starts.
			strAmount = MyUtils.convertAmount(in.getStringExtra(INTENT_AMOUNT_STR));
			invoice = in.getStringExtra(INTENT_INVOICE);
			selCur = in.getIntExtra(INTENT_CUR_POS, -1);
			if (Integer.parseInt(strAmount) == 0) {
				Button b = (Button)findViewById(R.id.buttonTrxSendEmail);
				b.setEnabled(false);
				if (bCancel != null) {
					bCancel.setEnabled(false);
					bCancel.setTextColor(ContextCompat.getColor(this, R.color.my_font_black));
					bCancel.setBackgroundResource(R.drawable.back_button_gray);
				}
				alreadyRun = true;
			}
			break;
		case ACTION_SELL_TD:
			alreadyRun = false;
			// For trip sales the amount is the trip's full price plus any nonzero extra; for
			// example a price of 150 and an extra of 20 give 170. selCur -1 keeps the default
			// currency.
			itd = (InternalTripData)in.getSerializableExtra(INTENT_TD_OBJ);
			extraamount = in.getStringExtra(INTENT_TD_EXT);
			if (getResources().getBoolean(R.bool.enableHale)
					&& itd != null) {
				strAmount = itd.getFullPrice();
				selCur = -1;
				if (extraamount != null && Integer.parseInt(extraamount) != 0)
					strAmount = Integer.toString(Integer.parseInt(strAmount) + Integer.parseInt(extraamount));
				if (Integer.parseInt(strAmount) == 0) {
					Button b = (Button)findViewById(R.id.buttonTrxSendEmail);
					b.setEnabled(false);
					if (bCancel != null) {
						bCancel.setEnabled(false);
						bCancel.setTextColor(ContextCompat.getColor(this, R.color.my_font_black));
						bCancel.setBackgroundResource(R.drawable.back_button_gray);
					}
					alreadyRun = true;
				}
			}			
			break;
		case ACTION_VER_SGN:
		case ACTION_DUPLICATA:
			// These two only arm handleStartup; the work starts once the service and terminal are
			// ready.
			alreadyRun = false;
			break;
		default:
			break;
		}		
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(myBroadcastReceiver);
		super.onDestroy();
		exist = false;
	}
	
	/**
	 * Each resume starts a fresh updater and onPause interrupts it, so at most one runs while the
	 * activity is in the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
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
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/* Called when the user clicks on Print button */
	public void printOnTPDOnClick(View v) {
		// With enableHale the receipt goes to halePrint at 28 columns with carriage-return line
		// ends; otherwise it goes to printerPrint at 32 columns with an empty line separator.
		if (getResources().getBoolean(R.bool.enableHale)) {
			String NEW_LINE = "\r";
			int WIDTH = 28;
			ingCzService.halePrint(trx.toAsciiString(WIDTH, NEW_LINE, RcptType.RCPT_DEFAULT));
		}
		else {
			String NEW_LINE = "";
			int WIDTH = 32;
			ingCzService.printerPrint(trx.toAsciiString(WIDTH, NEW_LINE, RcptType.RCPT_DEFAULT));
		}
	}
	
	/* Called when the user clicks on [email|sms]Bar */
	public void sendOnClick(View view) {
		// Email is the default; only a spinner showing the SMS label switches to SMS, and a layout
		// without the spinner always sends email.
		boolean isEmail = true;

		Spinner spin = (Spinner)findViewById(R.id.spinnerMethod);
		if (spin != null) {
			String method = spin.getSelectedItem().toString();
			if (method != null && method.compareTo(getResources().getString(R.string.methodSMS)) == 0)
				isEmail = false;				
		}
		
		if (isEmail) {
			String body;
			try {
				// A body that cannot be built stops the send with a toast; nothing is sent.
				body = MyUtils.createMailBodyRcptTrx(trx.toMap(), true);
			} catch (BadInputException e) {
				IngCZService.PclLog.w(this, "email", "create body exception");
				Toast.makeText(this, getResources().getString(R.string.mailFail), Toast.LENGTH_SHORT).show();
				return;
			}
			EditText et = (EditText)findViewById(R.id.editTo);
			String email = et.getText().toString();
			// The address must be non-empty and match the platform email pattern; otherwise a
			// toast is shown and nothing is sent.
			if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				IngCZService.PclLog.w(this, "email", "not valid email " + email);
				Toast.makeText(this, getResources().getString(R.string.mailFail), Toast.LENGTH_SHORT).show();
				return;
			}
			// An empty body is only logged; the user gets no toast and no dialog.
			if (body.length() > 0) {
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.textEmail), getResources().getString(R.string.textSending));
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);	
				String subject = trx.getMerchantName() + "Elektronická účtenka";
				EmailConnection gmail = new EmailConnection(email, subject, body, this);
				gmail.sendMail();
			}
			else
				IngCZService.PclLog.w(this, "email", "body of zero length");				
		} else {
			String text;
			try {
				text = MyUtils.createSMSRcptTrx(trx.toMap());
			} catch (BadInputException e) {
				IngCZService.PclLog.w(this, "sms", "create body exception");
				Toast.makeText(this, getResources().getString(R.string.smsFail), Toast.LENGTH_SHORT).show();
				return;
			}
			EditText et = (EditText)findViewById(R.id.editTo);
			String phone = et.getText().toString();
			// isGlobalPhoneNumber accepts an optional leading plus followed by digits, so the hint
			// format +420123456789 passes.
			if (TextUtils.isEmpty(phone) || !PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
				IngCZService.PclLog.w(this, "sms", "not valid phone " + phone);
				Toast.makeText(this, getResources().getString(R.string.smsFail), Toast.LENGTH_SHORT).show();
				return;
			}
			if (text.length() > 0) {
				progressDialog = ProgressDialog.show(this, getResources().getString(R.string.textSMS), getResources().getString(R.string.textSending));
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);	
				SMSSender sms = new SMSSender(phone, text, this);
				sms.sendSMS();
			}
			else
				IngCZService.PclLog.w(this, "sms", "sms of zero length");				
		}
	}
	
	/**
	 * Case-insensitive match of the transaction's currency name against General.myCurrencies; a
	 * null name or a null or empty list gives false. Refund and reversal both need it to be true.
	 */
	private boolean checkIsCurrencyAvailable() {
		String curName = trx.getCurName();
		if (curName != null && General.myCurrencies != null && General.myCurrencies.length > 0) {
			for (int i = 0; i < General.myCurrencies.length; i++) {
				if (General.myCurrencies[i].curName.equalsIgnoreCase(curName)) { // found
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Posts to the UI thread because the updater thread calls it. The cancel button is looked up
	 * again each time since prepareGui may have replaced the layout.
	 */
	@Override
	public void peripRedraw(PeripType type, final PeripState newState) {
		switch (type) {
			case PERIP_TERM:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bCancel = (Button)findViewById(R.id.buttonTrxCancel);
						if (bCancel != null) {
							// The cancel button stays disabled while trx-started reads true, even
							// with the terminal available, and while there is no transaction to
							// reverse or refund.
							if (newState == PeripState.STATE_AVAILABLE && pref.getPrefBool("trx-started", false) == false && trx != null) {
								bCancel.setEnabled(true);
								bCancel.setTextColor(ContextCompat.getColor(TransactionActivity.this, R.color.my_font_white));
								bCancel.setBackgroundResource(R.drawable.back_button_red);
							}
							else {
								bCancel.setEnabled(false);
								bCancel.setTextColor(ContextCompat.getColor(TransactionActivity.this, R.color.my_font_black));
								bCancel.setBackgroundResource(R.drawable.back_button_gray);
							}
						}
					}
				});
				break;
			case PERIP_PRINTER:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Button bPrint = (Button)findViewById(R.id.buttonTrxPrintTPD);
						if (bPrint != null) {
							// The print button exists only in some layouts; it is enabled only
							// while the printer reports available.
							if (newState == PeripState.STATE_AVAILABLE) {
								bPrint.setEnabled(true);
								bPrint.setTextColor(ContextCompat.getColor(TransactionActivity.this, R.color.my_font_white));
								bPrint.setBackgroundResource(R.drawable.back_button_red);
							}
							else { 
								bPrint.setEnabled(false);
								bPrint.setTextColor(ContextCompat.getColor(TransactionActivity.this, R.color.my_font_black));
								bPrint.setBackgroundResource(R.drawable.back_button_gray);
							}
						}
					}
				});
				break;
			default:
				break;
			}
	}

	/**
	 * Reports UNAVAILABLE while unbound; otherwise the terminal state is converted from the
	 * service, and the printer counts as available only when printerIsConnected is true.
	 */
	@Override
	public PeripState peripRenew(PeripType type) {
		PeripState ret = PeripState.STATE_UNAVAILABLE;
		
		switch (type) {
		case PERIP_TERM:
			if (mBound && ingCzService != null)
				ret = PeripState.convertState(ingCzService.getTerminalState());
			break;
		case PERIP_PRINTER:
			if (mBound && ingCzService != null) {
				if (ingCzService.printerIsConnected())
					ret = PeripState.STATE_AVAILABLE;
			}					
			break;
		default:
			break;
		}
		
		return ret;
	}
	
	/**
	 * Result and progress handler for the terminal-capabilities request started by refundOnClick
	 * or reversalOnClick. It keeps the outcome, updates the progress text while the request runs,
	 * then shows an alert or continues to the confirmation dialog.
	 */
	private class TermCapabHandler implements UpdatableGUI, StorableResult, WorkTaskGUIUpdatable {
		private boolean noCurrency;
		private boolean success;
		private TransactionActivity tran;
		
		public TermCapabHandler(TransactionActivity tran) {
			this.tran = tran;
		}
		
		@Override
		public void storeResult(boolean success, String result) {
			this.success = success;
        	// noCurrency is the inverse of storeTermCapab's return, so a stored result without
        	// usable currencies blocks the operation.
        	noCurrency = !General.storeTermCapab(success, result);
        }
		
		@Override
		public void updateGUI(StateOfTask state) {
			switch (state) {
			case RECEIVING:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
		        		tran.progressDialog.setMessage(getResources().getText(R.string.textWaiting));
					}
				});
				break;
			case SENDING:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
		        		tran.progressDialog.setMessage(getResources().getText(R.string.textSendingRequest));
					}
				});
				break;
			default:
				break;
			}
		}
		
		@Override
		public void updateGUIAfterWork() {
		 	// Cleared to null so later code does not dismiss the same dialog again.
		 	if (tran.progressDialog != null) {
		 		tran.progressDialog.dismiss();
		 		tran.progressDialog = null;
		 	}
		 	
		 	// Failure is checked before missing currencies, and only when both pass does the
		 	// reversal or refund confirmation open.
		 	if (!success) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(tran);
	            builder.setTitle(getResources().getText(R.string.textInfo));
	            builder.setMessage(getResources().getString(R.string.text_tc_fail));
	            builder.setPositiveButton(getResources().getText(R.string.buttonOK), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	if (tran.alertDialog != null)
	                		tran.alertDialog.dismiss();
	                }});
	            tran.alertDialog = builder.create();
	            tran.alertDialog.show();
		 	} else if (noCurrency) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(tran);
		        builder.setTitle(getResources().getText(R.string.textInfo));
		        builder.setMessage(getResources().getText(R.string.text_tc_no_cur));
		        builder.setPositiveButton(getResources().getText(R.string.buttonOK), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	if (tran.alertDialog != null)
		            		tran.alertDialog.dismiss();
		            }});
		        tran.alertDialog = builder.create();
		        tran.alertDialog.show();
		 	} else {
		 		// Uses the same action rule as prepareGui, so the step matches the label on the
		 		// button the user pressed.
		 		if (actionType != TraActType.ACTION_SHOW && actionType != TraActType.ACTION_NONE)
		 			tran.reversalOnClickExec();
		 		else
		 			tran.refundOnClickExec();
		 	}
		}
	}
	
	/* Called when the user clicks on Refund button */
	public void refundOnClick(View v) {
		// When General.needTermCapab is set, terminal capabilities are fetched first and
		// TermCapabHandler continues to refundOnClickExec; otherwise it goes straight there.
		if (General.needTermCapab) {
			progressDialog = ProgressDialog.show(this, getResources().getString(R.string.text_tc_label), getResources().getString(R.string.text_tc_start));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			TermCapabHandler handler = new TermCapabHandler(this);
			WorkTask task = new WorkTask(handler, handler, "CMD=TERMCAPABILITIES", ingCzService, handler);
			task.execute((Void[])null);
		}
		else
			refundOnClickExec();
	}

	/**
	 * Refuses with a toast if the transaction's currency is not configured; otherwise asks for
	 * confirmation in a dialog that cannot be dismissed by back or outside touch.
	 */
	public void refundOnClickExec() {
		if (!checkIsCurrencyAvailable()) {
			Toast.makeText(this, getResources().getString(R.string.text_trx_no_cur), Toast.LENGTH_SHORT).show();
			return;
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.trxRefAskTitle));
			builder.setMessage(getResources().getString(R.string.trxRefAskInfo));
			builder.setPositiveButton(getResources().getString(R.string.trxRefAskYes), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            if (alertDialog != null) {
		                alertDialog.dismiss();
		                alertDialog = null;
		            }
		            refundOnClickInner();
		        }});
			builder.setNegativeButton(getResources().getString(R.string.trxRefAskNo), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            if (alertDialog != null) {
		                alertDialog.dismiss();
		                alertDialog = null;
		            }
		        }});
		
			alertDialog = builder.create();
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
	}

	/**
	 * Disables the cancel button before starting so the same refund cannot be sent twice while it
	 * runs.
	 */
	public void refundOnClickInner() {
		if (bCancel != null) {
			bCancel.setEnabled(false);
			bCancel.setTextColor(ContextCompat.getColor(this, R.color.my_font_black));
			bCancel.setBackgroundResource(R.drawable.back_button_gray);
		}
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.textRefund), getResources().getString(R.string.textInProgress));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		currentTrxType = TransactionType.REFUND;
		String curCode = "203"; // CZK
		String curName = trx.getCurName();
		// Uses the code of the first currency whose name matches, ignoring case; with no match the
		// default code stays.
		if (curName != null && General.myCurrencies != null && General.myCurrencies.length > 0) {
			for (int i = 0; i < General.myCurrencies.length; i++) {
				if (General.myCurrencies[i].curName.equalsIgnoreCase(curName)) { // found
					curCode = General.myCurrencies[i].curCode;
					break;
				}
			}
		}
		// A refund passes the transaction's amount but not the transaction itself, unlike a
		// reversal.
		task = new DoTransactionExTask(currentTrxType, this, this, trx.getAmountForTrx(), null, null, null, ingCzService, this, false, curCode);
		task.execute((Void[])null);
	}

	/* Called when the user clicks on Reversal button */
	public void reversalOnClick(View v) {
		// Same capability gate as refundOnClick, ending in reversalOnClickExec.
		if (General.needTermCapab) {
			progressDialog = ProgressDialog.show(this, getResources().getString(R.string.text_tc_label), getResources().getString(R.string.text_tc_start));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			TermCapabHandler handler = new TermCapabHandler(this);
			WorkTask task = new WorkTask(handler, handler, "CMD=TERMCAPABILITIES", ingCzService, handler);
			task.execute((Void[])null);
		}
		else
			reversalOnClickExec();
	}

	/**
	 * Same currency check and confirmation as refundOnClickExec; Yes starts a normal reversal with
	 * isSgnFail false.
	 */
	public void reversalOnClickExec() {
		if (!checkIsCurrencyAvailable()) {
			Toast.makeText(this, getResources().getString(R.string.text_trx_no_cur), Toast.LENGTH_SHORT).show();
			return;
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.trxRevAskTitle));
			builder.setMessage(getResources().getString(R.string.trxRevAskInfo));
			builder.setPositiveButton(getResources().getString(R.string.trxRevAskYes), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            if (alertDialog != null) {
		                alertDialog.dismiss();
		                alertDialog = null;
		            }
		            reversalOnClickInner(false);
		        }});
			builder.setNegativeButton(getResources().getString(R.string.trxRevAskNo), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            if (alertDialog != null) {
		                alertDialog.dismiss();
		                alertDialog = null;
		            }
		        }});
		
			alertDialog = builder.create();
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
	}

	/**
	 * Also called from onActivityResult with isSgnFail true when a signature step did not end with
	 * RESULT_OK, so trx must already be set.
	 */
	public void reversalOnClickInner(boolean isSgnFail) {
		if (bCancel != null) {
			bCancel.setEnabled(false);
			bCancel.setTextColor(ContextCompat.getColor(this, R.color.my_font_black));
			bCancel.setBackgroundResource(R.drawable.back_button_gray);
		}
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.textReversal), getResources().getString(R.string.textInProgress));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		currentTrxType = TransactionType.REVERSAL;
		String curCode = "203"; // CZK
		String curName = trx.getCurName();
		if (curName != null && General.myCurrencies != null && General.myCurrencies.length > 0) {
			for (int i = 0; i < General.myCurrencies.length; i++) {
				if (General.myCurrencies[i].curName.equalsIgnoreCase(curName)) { // found
					curCode = General.myCurrencies[i].curCode;
					break;
				}
			}
		}
		// Unlike a refund, the original transaction and the signature-failure flag go to the task.
		task = new DoTransactionExTask(currentTrxType, this, this, trx.getAmountForTrx(), null, null, trx, ingCzService, this, isSgnFail, curCode);
		task.execute((Void[])null);
	}
	
	/**
	 * A duplicata needs no amount or currency; whether it succeeded is decided later through
	 * newlyPersisted.
	 */
	public void callDuplicata() {
		progressDialog = ProgressDialog.show(this, "Duplicata", getResources().getString(R.string.textInProgress));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		currentTrxType = TransactionType.DUPLICATA;
		task = new DoTransactionExTask(currentTrxType, this, this, null, null, null, null, ingCzService, this, false, null);
		task.execute((Void[])null);
		alreadyRun = true;
	}

	/**
	 * Shows the transaction from the intent, enables the cancel button, and opens the signature
	 * activity whose result onActivityResult handles as for a fresh approval.
	 */
	public void reverifySignature() {
		if (trx != null) {
			htmlBody = trx.toHtmlString(true);
			webView.loadDataWithBaseURL(null, htmlBody, "text/html", "UTF-8", null);
		}
		
		if (bCancel != null) {
			bCancel.setEnabled(true);
			bCancel.setTextColor(ContextCompat.getColor(this, R.color.my_font_white));
			bCancel.setBackgroundResource(R.drawable.back_button_red);
		}

		pref.setPrefBool("sgn-check", true);
		Intent i;
		if (getResources().getBoolean(R.bool.sgnCapture))
			i = new Intent(this, SignatureCaptureActivity.class);
		else
			i = new Intent(this, SignatureVerifyActivity.class);
		i.putExtra("trx", trx);
		startActivityForResult(i, 0);
		alreadyRun = true;
	}
	
	/**
	 * After the base class stores the service, the updater is prompted to refresh and the pending
	 * startup runs if the terminal is not UNAVAILABLE.
	 */
	@Override
	public void activityBindService(IngCZService service) {
		super.activityBindService(service);
		if (updater != null)
			synchronized (updater) {
				updater.notify();
			}

		if (!alreadyRun && ingCzService.getTerminalState() != TerminalState.UNAVAILABLE)
			runOnUiThread(handleStartup);
	}
	
    /**
     * Only prompts the updater, so the buttons turn gray on its next redraw.
     */
    @Override
	public void activityUnbindService() {
		super.activityUnbindService();
		if (updater != null)
			synchronized (updater) {
				updater.notify();
			}
    }

	/**
	 * Closes whichever progress dialog is current, normally the sending dialog opened by
	 * sendOnClick or the refund email button.
	 */
	@Override
	public void dismissProgressDialog() {
		progressDialog.dismiss();
	}
	
	/**
	 * Reports the end of an email or SMS send with one of four toasts, chosen by channel and
	 * success.
	 */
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
