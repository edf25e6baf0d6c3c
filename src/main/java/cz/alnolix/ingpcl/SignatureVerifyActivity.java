/*
 * Shows a finished card transaction so the signature can be checked, and returns RESULT_OK or
 * RESULT_CANCELED to the caller. onCreate reads the Transaction from the intent and fills the
 * receipt fields. While resumed, a PeripUpdateStateThread is given this activity both as the
 * source of printer state (peripRenew) and as the target of redraws (peripRedraw), which enable or
 * grey out the print button. Cancelling, by button or through the back dialog, may first run a
 * terminal-capabilities WorkTask when General.needTermCapab is set; TermCapabHandler then drives
 * the progress dialog and decides whether to finish. progressDialog and cancelVerify are shared
 * with the listeners and set to null once dismissed.
 */
package cz.alnolix.ingpcl;

import java.util.List;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cz.alnolix.ingpcl.db.Transaction;
import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.ingpcl.services.RcptType;
import cz.alnolix.ingpcl.services.StorableResult;
import cz.alnolix.ingpcl.services.UpdatableGUI;
import cz.alnolix.ingpcl.taxi.General;
import cz.alnolix.ingpcl.utils.PeripRedrawable;
import cz.alnolix.ingpcl.utils.PeripRenewable;
import cz.alnolix.ingpcl.utils.PeripState;
import cz.alnolix.ingpcl.utils.PeripType;
import cz.alnolix.ingpcl.utils.PeripUpdateStateThread;
import cz.alnolix.mposservice.R;

public class SignatureVerifyActivity extends IngServiceActivity implements PeripRedrawable, PeripRenewable{
	
	protected ProgressDialog progressDialog;
	protected AlertDialog alertDialog;
	private PeripUpdateStateThread updater;
	/**
	 * Set only in onCreate from the "trx" intent extra; every receipt field and print call reads
	 * it.
	 */
	private Transaction trx;
	/**
	 * Non-null while the back-confirmation dialog is open, so repeated BACK presses do not stack
	 * dialogs.
	 */
	private Dialog cancelVerify;
	
	/**
	 * Maps the single-letter entry mode "C", "S" or "L" to the string resources panMag, panSmart
	 * and panCless. A null or any other value gives an empty string, so the field shows blank.
	 */
	private String getPaninput(){
		String paninput = trx.getPaninputIdent();
		if (paninput != null){
			if (paninput.equals("C"))
				return getResources().getString(R.string.panMag);
			if (paninput.equals("S"))
				return getResources().getString(R.string.panSmart);
			if (paninput.equals("L"))
				return getResources().getString(R.string.panCless);
		}
		return "";
	}
	
	private void fillLayout(){
		
		TextView amount = (TextView) findViewById(R.id.rcptAmount);
		amount.setText(trx.getAmount());
		
		TextView authcode = (TextView) findViewById(R.id.rcptAuthcode);
		authcode.setText(trx.getAuthcode());
		
		TextView cardname = (TextView) findViewById(R.id.rcptCardname);
		cardname.setText(trx.getCardname());

		TextView cardpan = (TextView) findViewById(R.id.rcptCardpan);
		cardpan.setText(trx.getCardpan());
		
		TextView currency = (TextView) findViewById(R.id.rcptCurrency);
		currency.setText(trx.getCurName());

		TextView date = (TextView) findViewById(R.id.rcptDate);
		date.setText(trx.getDate());

		TextView merchloc = (TextView) findViewById(R.id.rcptMerchloc);
		merchloc.setText(trx.getMerchlocs());

		TextView operation = (TextView) findViewById(R.id.rcptOperation);
		operation.setText(trx.getOperation());

		TextView paninput = (TextView) findViewById(R.id.rcptPaninput);
		paninput.setText(getPaninput());
		
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	// When General.selectedTpd is null, a different layout is used; it may lack the print
    	// button, which peripRedraw checks for.
    	if (General.selectedTpd != null)
    		setContentView(R.layout.verify_sgn_tpd);
    	else
    		setContentView(R.layout.verify_sgn);
    	cancelVerify = null;
        // The caller must put a serialized Transaction under "trx", because fillLayout
        // dereferences trx straight away.
        trx = (Transaction) getIntent().getSerializableExtra("trx");
        fillLayout();
    }
    
	@Override
	protected void onResume(){
		super.onResume();
    	// A fresh thread is started on each resume because onPause interrupts the previous one and
    	// drops it.
    	updater = new PeripUpdateStateThread(this, this, 5000);
    	updater.start();
	}

	@Override
	public void activityBindService(IngCZService binder) {
		super.activityBindService(binder);
    	// When the service binds, this wakes any thread waiting on the updater's monitor, so
    	// peripRenew can see mBound early instead of after a full wait.
    	if (updater!=null)
    		synchronized (updater) {
    			updater.notify();
			}
	}

	@Override
	protected void onPause(){
		super.onPause();
    	if (updater != null){
    		// Interrupting and nulling keeps a paused activity from polling and stops
    		// activityBindService from notifying a dead thread.
    		updater.interrupt();
    		updater = null;
    	}
	}

	/**
	 * event listener for "printOnTPD" button
	 * @param v button
	 */
	public void printOnTPDOnClick(View v){
       	List<String> tpdReceipt;
       	// With enableHale, the merchant copy is laid out 28 characters wide with "\r" line ends
       	// and sent to halePrint. Otherwise it is 32 wide with no line-end string and sent to
       	// printerPrint.
       	if (getResources().getBoolean(R.bool.enableHale)){
       		int WIDTH = 28;
       		String NEW_LINE = "\r";
       		tpdReceipt = trx.toAsciiString(WIDTH, NEW_LINE, RcptType.RCPT_MERCHANT);
       		ingCzService.halePrint(tpdReceipt);
       	}else{
       		int WIDTH = 32;
       		String NEW_LINE = "";
       		tpdReceipt = trx.toAsciiString(WIDTH, NEW_LINE, RcptType.RCPT_MERCHANT);
       		ingCzService.printerPrint(tpdReceipt);
       	}
	}
    
    /**
     * event listener clicking on hardware BACK button - confirmation view
     */
    public void onBackPressed() {
    	// A second BACK while the dialog is showing does nothing.
    	if (cancelVerify == null){
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		alert.setTitle(getResources().getString(R.string.sgnBackTitle));
    		alert.setMessage(getResources().getString(R.string.sgnBackWarning));
    		alert.setNegativeButton(getResources().getString(R.string.sgnBackCancel), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				// Both buttons clear cancelVerify, so a later BACK can open the dialog again.
    				if (cancelVerify != null){
    					cancelVerify.dismiss();
    					cancelVerify = null;
    				}
    				boolean canFinish = true;
    	    		// With needTermCapab, finishing is left to TermCapabHandler.updateGUIAfterWork
    	    		// after the task ends; otherwise the activity cancels at once.
    	    		if (General.needTermCapab){
    	    			canFinish = false;
    	    			progressDialog = ProgressDialog.show(SignatureVerifyActivity.this, getResources().getString(R.string.text_tc_label), getResources().getString(R.string.text_tc_start));
    	    			progressDialog.setCancelable(false);
    	    			progressDialog.setCanceledOnTouchOutside(false);
    	    			progressDialog.show();
    	    			TermCapabHandler handler = new TermCapabHandler(SignatureVerifyActivity.this);
    	    			WorkTask w = new WorkTask(handler, handler, WorkTask.COMMAND_TERM_CAPABILITIES, ingCzService, handler);
    	    			w.execute();
    	    		}
    	    		if (canFinish){
    	    			Intent i = new Intent();
    	    			setResult(RESULT_CANCELED, i);
    	    			finish();
    	    		}
    			}
    		});
    		// "Continue" only closes the dialog and keeps the verification screen.
    		alert.setPositiveButton(getResources().getString(R.string.sgnBackContinue), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				if (cancelVerify != null){
    					cancelVerify.dismiss();
    					cancelVerify = null;
    				}
    			}
    		});
    		cancelVerify = alert.create();
    		// Not cancelable, so the dialog closes only through one of its two buttons, which
    		// keeps cancelVerify in step.
    		cancelVerify.setCancelable(false);
    		cancelVerify.setCanceledOnTouchOutside(false);
    		cancelVerify.show();
    	}
    }
    
    /**
     * event listener for "OK" button
     * @param v button
     */
    public void sgnOKOnClick(View v){
    	Intent i = new Intent();
    	setResult(RESULT_OK, i);
    	finish();
    }
    
    /**
     * event listener for "Cancel" button
     * @param v button
     */
    public void sgnKOOnClick(View v){
		// Same cancel path as the back dialog's cancel button: with needTermCapab a non-cancelable
		// progress dialog is shown and the capabilities task runs; the result is decided later in
		// TermCapabHandler.
		boolean canFinish = true;
		if (General.needTermCapab){
			canFinish = false;
			progressDialog = ProgressDialog.show(this, getResources().getString(R.string.text_tc_label), getResources().getString(R.string.text_tc_start));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			TermCapabHandler handler = new TermCapabHandler(this);
			WorkTask w = new WorkTask(handler, handler, WorkTask.COMMAND_TERM_CAPABILITIES, ingCzService, handler);
			w.execute();
		}
		if (canFinish){
			Intent i = new Intent();
	    	setResult(RESULT_CANCELED, i);
	    	finish();
		}
    }

    /**
     * handler for parametrization task about available currencies (changes GUI and shows information to user)
     */
	private class TermCapabHandler implements UpdatableGUI, StorableResult, WorkTaskGUIUpdatable{

    	private boolean success;
    	private boolean noCurrency;
    	private SignatureVerifyActivity verify;
		
		public TermCapabHandler(SignatureVerifyActivity verify){
			this.verify = verify;
		}
		
		public void storeResult(boolean success, String packByteList) {
			this.success = success;
			// noCurrency is true when General.storeTermCapab returns false, even if the request
			// itself succeeded.
			noCurrency = ! General.storeTermCapab(success, packByteList);
		}
		
		/**
		 * WorkTask.doInBackground passes this object to the service, so calls can arrive off the
		 * UI thread; that is why messages are posted with runOnUiThread. Other states are ignored.
		 */
		public void updateGUI(StateOfTask state) {
			switch (state) {
			case SENDING:
				runOnUiThread(new Runnable() {
					public void run() {
						verify.progressDialog.setMessage(getResources().getText(R.string.textSendingRequest));
					}
				});
				break;
			case RECEIVING:
				runOnUiThread(new Runnable() {
					public void run() {
						verify.progressDialog.setMessage(getResources().getText(R.string.textWaiting));
					}
				});
				break;
			default:
				break;
			}
		}
		
		/**
		 * Runs from WorkTask.onPostExecute. After a failure or a missing-currency result, an info
		 * dialog is shown and the activity stays open. Only success with currencies finishes with
		 * RESULT_CANCELED.
		 */
		public void updateGUIAfterWork() {
			if (verify.progressDialog != null){
				verify.progressDialog.dismiss();
				verify.progressDialog = null;
			}
			if (! success){
				AlertDialog.Builder builder = new AlertDialog.Builder(verify);
				builder.setTitle(getResources().getText(R.string.textInfo));
				builder.setMessage(getResources().getString(R.string.text_tc_fail));
				builder.setPositiveButton(getResources().getText(R.string.buttonOK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (verify.alertDialog != null) verify.alertDialog.dismiss();
					}
				});
				verify.alertDialog = builder.create();
				verify.alertDialog.show();
			}else{
				if (noCurrency){
					AlertDialog.Builder builder = new AlertDialog.Builder(verify);
					builder.setTitle(getResources().getText(R.string.textInfo));
					builder.setMessage(getResources().getText(R.string.text_tc_no_cur));
					builder.setPositiveButton(getResources().getText(R.string.buttonOK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (verify.alertDialog != null) verify.alertDialog.dismiss();
						}
					});
					verify.alertDialog = builder.create();
					verify.alertDialog.show();
				}else{
					Intent i = new Intent();
					setResult(RESULT_CANCELED, i);
					finish();
				}
			}
		}
	}
    
	@Override
	public void peripRedraw(PeripType periph, final PeripState state) {
		// Only printer state is shown; other peripheral types are ignored.
		switch (periph) {
		case PERIP_PRINTER:
			runOnUiThread(new Runnable() {
				public void run() {
			    	Button bPrint = (Button) findViewById(R.id.buttonTrxPrintTPD);
			    	// The button can be missing from the chosen layout, so a null lookup is
			    	// skipped.
			    	if (bPrint != null){
			    		if (state == PeripState.STATE_AVAILABLE){
			    			bPrint.setEnabled(true);
			    	    	bPrint.setTextColor(ContextCompat.getColor(SignatureVerifyActivity.this, R.color.my_font_white));
			    	    	bPrint.setBackgroundResource(R.drawable.back_button_red);
			    		}else{
			    			bPrint.setEnabled(false);
			    	    	bPrint.setTextColor(ContextCompat.getColor(SignatureVerifyActivity.this, R.color.my_font_black));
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
	
	@Override
	public PeripState peripRenew(PeripType periph) {
		// Defaults to unavailable. The printer counts as available only when the service is bound,
		// present and reports a connected printer.
		PeripState state = PeripState.STATE_UNAVAILABLE;
    	switch (periph){
    	case PERIP_PRINTER:
    		if (mBound && ingCzService != null && ingCzService.printerIsConnected())
    			state = PeripState.STATE_AVAILABLE;
    		break;
		default:
			break;
    	}
		return state;
	}
}
