/*
 * Drives the main menu screen. The sale and closure buttons, and the pending RLM and
 * signature-verification flows, first check whether terminal capabilities must be read. If so, a
 * TERMCAPABILITIES work task runs behind a progress dialog, and TermCapabHandler resumes the
 * remembered operation once the read succeeds. getTerminalBTState reports terminal state and also
 * finishes a pending RLM or signature-verification action when the terminal reports FAILURE or
 * BUSY. Binding, unbinding and receiver events each wake whatever thread waits on
 * General.connectionState. Tasks registered through addTask are cancelled in onDestroy unless the
 * activity was closed from a notification.
 */
package cz.alnolix.ingpcl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import cz.alnolix.ingpcl.db.Transaction;
import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.ingpcl.services.IngServiceBinding;
import cz.alnolix.ingpcl.services.StorableResult;
import cz.alnolix.ingpcl.services.TerminalState;
import cz.alnolix.ingpcl.services.UpdatableGUI;
import cz.alnolix.ingpcl.taxi.General;
import cz.alnolix.ingpcl.taxi.TripDataListActivity;
import cz.alnolix.ingpcl.utils.ActionNeeded;
import cz.alnolix.ingpcl.utils.Preferences;
import cz.alnolix.ingpcl.utils.TraActType;
import cz.alnolix.mposservice.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Main activity of ingpcl. It provides buttons to access e.g. sale operation or archive. 
 * It also shows runtime information about terminal and printer connection state
 */
public class MainActivity extends IngServiceActivity implements TerminalUpdatable, IngServiceBinding {

	/** List of running async tasks */
	private static List<AsyncTask<?, ?, ?>> listOfTasks;

	/**
	 * Registers a task in the static list so onDestroy can cancel it; onCreate replaces the list
	 * with a new empty one, so tasks registered by an earlier instance are forgotten.
	 */
	public static void addTask(AsyncTask<?,?,?> task) {
		listOfTasks.add(task);
	}

	/**
	 * Removes by equality, which for AsyncTask is identity; removing a task that is not in the
	 * list leaves it unchanged.
	 */
	public static void delTask(AsyncTask<?,?,?> task) {
		listOfTasks.remove(task);
	}

	/**
	 * The operation the user asked for before a capability read became necessary;
	 * TermCapabHandler.updateGUIAfterWork switches on it to carry on after a successful read.
	 */
	private enum NeededOperation {
		SELL, CLOSURE, RLM, REVERIFY, NONE;
		}
	/** Constant for result end activity*/
	public final static int RESULT_END = 10;
		/** Alert dialog*/
	private AlertDialog alert;
	/** Progress dialog */
	private ProgressDialog dialog;
	/**
	 * Keeps the last requested operation; nothing in this class sets it back to NONE.
	 */
	private NeededOperation operation = NeededOperation.NONE;

	/**
	 * Terminal state broadcast receiver member
	 */
	private PCLStateReceiver mPCLStateReceiver = null;
	/**
	 * State update thread
	 */
	private StateUpdater stateUpdater;
	/**
	 * Limits the pending-action check in activityBindService to the first binding after onCreate.
	 */
	private boolean firstBind;
	/**
	 * Pending action whose progress dialog is showing; getTerminalBTState resets it to ACTION_NONE
	 * once the terminal state settles it.
	 */
	private ActionNeeded action;
	private Preferences pref;

	/**
	 * Init broadcast receiver
	 */
	private void initStateReceivers() {
		// The null guard means repeated onResume calls register only one receiver;
		// releseStateReceivers nulls the field so the next resume registers again.
		if (mPCLStateReceiver == null) {
			mPCLStateReceiver = new PCLStateReceiver(this);
			// Both actions are turned into a connected or disconnected flag by PCLStateReceiver,
			// which calls updateTerminalBTState.
			IntentFilter intentfilter = new IntentFilter("cz.alnolix.ingpcl.intent.action.TERM_STATE_CHANGED");
			intentfilter.addAction("cz.alnolix.ingpcl.intent.action.PCL_BIND_CHANGED");
			registerReceiver(mPCLStateReceiver, intentfilter);
		}
	}

	/**
	 * Release broadcast receiver
	 */
	private void releseStateReceivers() {
		// Skips unregistering when nothing was registered, since unregisterReceiver throws
		// IllegalArgumentException for an unknown receiver.
		if (mPCLStateReceiver != null) {
			unregisterReceiver(mPCLStateReceiver);
			mPCLStateReceiver = null;
		}
	}

	/**
	 * Starts reading of terminal capabilities if they are needed.
	 * 
	 * @return true if terminal capabilities are needed
	 */
	private boolean isTermInfoNeeded() {
		// Returns true whenever capabilities are needed, even when the service is not bound; in
		// that case no task starts and the click simply does nothing.
		if (General.needTermCapab) {
			if (mBound && ingCzService != null) {
				// ProgressDialog must be created on the UI thread, while this method can also be
				// reached from getTerminalBTState.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog = ProgressDialog.show(MainActivity.this, 
								getResources().getString(R.string.text_tc_label), 
								getResources().getString(R.string.text_tc_start));
						dialog.setCancelable(false);
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
					}
				});
				// One handler object serves as GUI updater, result store and after-work callback,
				// so storeResult's outcome is visible to updateGUIAfterWork.
				TermCapabHandler handler = new TermCapabHandler(this);
				WorkTask task;
				task = new WorkTask(handler, handler, "CMD=TERMCAPABILITIES", ingCzService, handler);
				task.execute((Void[]) null);

			}
			return true;
		}
		return false;
	}

	/**
	 * Launches Sell activity, or trip data list if a taximeter is selected
	 */
	private void sellOnClickInner() {
		// Matches the button label chosen in onResume: the Hale layout with a selected taximeter
		// opens the trip data list instead of the sale screen.
		if (getResources().getBoolean(R.bool.enableHale) && General.selectedTaximeter != null) {
			Intent main = new Intent(this, TripDataListActivity.class);
			startActivity(main);
		} else {
			Intent main = new Intent(this, SellActivity.class);
			startActivity(main);
		}
	}

	public void sellOnClick(View view) {
		operation = NeededOperation.SELL;
		// The operation is recorded before the check so a capability read started here can resume
		// it later.
		if (!isTermInfoNeeded()) sellOnClickInner();
	}

	/**
	 * Launches Closure activity
	 */
	private void closureOnClickInner() {
		Intent i = new Intent(this, ClosureActivity.class);
		i.putExtra("flag_send", true);
		startActivity(i);
	}

	public void closureOnClick(View view) {
		operation = NeededOperation.CLOSURE;
		if (!isTermInfoNeeded()) closureOnClickInner();
	}

	/**
	 * Event if archive button is pressed. Launches Archive activity
	 * 
	 * @param view
	 */
	public void archiveOnClick(View view) {
		Intent i = new Intent(this, ArchiveMainActivity.class);
		startActivity(i);
	}

	/**
	 * Event if settings button is pressed. Launches Settings activity
	 * 
	 * @param view
	 */
	public void settingsOnClick(View view) {
		Intent conf = new Intent(this, ConfigurationActivity.class);
		// onActivityResult ignores the request code, so any activity started for a result that
		// returns RESULT_END closes this screen.
		startActivityForResult(conf, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_END) {
			finish();
		}
	}

	/**
	 * Event if notify button is pressed. Use this for informing connectionState
	 * handler that terminal is connected.
	 * 
	 * @param view
	 */
	public void notifyOnClick(View view) {

		// notify must be called while holding the object's monitor, otherwise it throws
		// IllegalMonitorStateException; it wakes one waiting thread.
		synchronized (General.connectionState) {

			General.connectionState.notify();
			return;

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This ensures that screen orientation is always in portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onResume() {
		// Label is refreshed on every resume because the selected taximeter can change while other
		// screens are open.
		final Button sell = (Button) findViewById(R.id.button_sell);
		if (getResources().getBoolean(R.bool.enableHale) && General.selectedTaximeter != null)
			sell.setText(getResources().getText(R.string.buttonTPDs));
		else sell.setText(getResources().getText(R.string.buttonSell));

		// A fresh thread on each resume; onPause interrupts and drops it, so at most one
		// StateUpdater belongs to a visible activity.
		stateUpdater = new StateUpdater(this);
		stateUpdater.start();
		initStateReceivers();

		super.onResume();

		// dialog == null prevents stacking a second dialog. ingCzService can still be null on the
		// first resume, in which case activityBindService performs the same check.
		if (dialog == null && ingCzService != null) {
			ActionNeeded actionNeeded = ingCzService.isActionNeeded();
			// The dialog stays up until getTerminalBTState sees FAILURE for RLM or BUSY for
			// signature verification.
			if (actionNeeded == ActionNeeded.ACTION_RLM) {
				dialog = ProgressDialog.show(MainActivity.this, 
						getResources().getString(R.string.rlmTitle),
						getResources().getString(R.string.rlmTMCon));
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				action = ActionNeeded.ACTION_RLM;
			} else if (actionNeeded == ActionNeeded.ACTION_VER_SGN) {
				dialog = ProgressDialog.show(MainActivity.this, 
						getResources().getString(R.string.vsgnTitle),
						getResources().getString(R.string.vsgnTMCon));
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				action = ActionNeeded.ACTION_VER_SGN;
			}
		}
	}

	@Override
	protected void onPause() {
		releseStateReceivers();
		stateUpdater.interrupt();
		stateUpdater = null;
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Static list, so creating a new activity discards the previous instance's registered
		// tasks.
		listOfTasks = new ArrayList<>();
		pref = new Preferences(this);

		super.onCreate(savedInstanceState);
		if( getResources().getBoolean(R.bool.enableHale)) {
			setContentView(R.layout.activity_main_hale);
		}
		else {
			setContentView(R.layout.activity_main);
		}
		// This ensures that screen orientation is always in portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Created before any binding or click can reach the notify calls that synchronize on this
		// object.
		General.connectionState = new ConnectionState(this);

		dialog = null;
		action = ActionNeeded.ACTION_NONE;
		firstBind = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After a notification-driven close the General state and running tasks are kept; the flag
		// is reset so only this one close is skipped.
		if (General.isFromNotify) {
			IngCZService.PclLog.w(this, "Taxi", "Main onDestroy, notify true");
			General.isFromNotify = false;
		} else {
			General.makeDefault();
			// cancel(true) also interrupts each task's thread if it is running.
			for (AsyncTask<?, ?, ?> task : listOfTasks) {
				IngCZService.PclLog.e(this, "Tasks", "killing");
				task.cancel(true);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.logout:
			Intent log = new Intent(this, LoginActivity.class);
			startActivity(log);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void activityBindService(IngCZService service) {
		// Uses the service argument directly, since this repeats the onResume check for the case
		// where the service was not yet available there.
		if (firstBind && dialog == null) {
			firstBind = false;
			ActionNeeded actionNeeded = service.isActionNeeded();
			if (actionNeeded == ActionNeeded.ACTION_RLM) {
				dialog = ProgressDialog.show(MainActivity.this, 
						getResources().getString(R.string.rlmTitle),
						getResources().getString(R.string.rlmTMCon));
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				action = ActionNeeded.ACTION_RLM;
			} else if (actionNeeded == ActionNeeded.ACTION_VER_SGN) {
				dialog = ProgressDialog.show(MainActivity.this, 
						getResources().getString(R.string.vsgnTitle),
						getResources().getString(R.string.vsgnTMCon));
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				action = ActionNeeded.ACTION_VER_SGN;
			}
		}
		super.activityBindService(service);
		// wake connection thread up
		synchronized (General.connectionState) {
			General.connectionState.notify();
		}

	}

	@Override
	public void activityUnbindService() {
		super.activityUnbindService();
		// wake connection thread up
		synchronized (General.connectionState) {
			General.connectionState.notify();
		}

	}

	@Override
	public void updateTerminalBTState(boolean connected) {
		// wake connection thread up
		synchronized (General.connectionState) {
			General.connectionState.notify();
		}

	}

	private void startRLMInner() {
		Intent i = new Intent(this, TransactionActivity.class);
		i.putExtra("action", TraActType.ACTION_DUPLICATA);
		startActivity(i);
	}

	private void startVerifySignatureInner() {
		// With no transaction carrying a signature, nothing is started.
		Transaction trx = Transaction.getLastTrxWithSGN(ingCzService);
		if (trx != null) {
			Intent i = new Intent(this, TransactionActivity.class);
			i.putExtra("action", TraActType.ACTION_VER_SGN);
			i.putExtra("trx", trx);
			startActivity(i);
		}
	}

	public TerminalState getTerminalBTState() {
		// update printer connection state
		if (General.connectionState != null && mBound && ingCzService != null && !getResources().getBoolean(R.bool.enableHale))
			General.connectionState.setTpd(ingCzService.printerIsConnected());
		// UNAVAILABLE is returned whenever the service is not bound.
		TerminalState curState = TerminalState.UNAVAILABLE;
		if (mBound && ingCzService != null) {
			curState = ingCzService.getTerminalState();
		}
		// FAILURE ends any pending action; only a pending RLM whose dialog is still showing
		// continues to the transaction screen.
		if (curState == TerminalState.FAILURE) {
			if (action == ActionNeeded.ACTION_RLM && dialog != null) {
				dialog.dismiss();
				dialog = null;
				operation = NeededOperation.RLM;
				if (!isTermInfoNeeded()) startRLMInner();
			}
			action = ActionNeeded.ACTION_NONE;
		}
		// For a pending signature verification, BUSY closes the dialog. With no signed transaction
		// the sgn-check preference is switched off instead.
		if (curState == TerminalState.BUSY && action == ActionNeeded.ACTION_VER_SGN && dialog != null) {
			dialog.dismiss();
			dialog = null;
			Transaction trx = Transaction.getLastTrxWithSGN(ingCzService);
			if (trx != null) {
				operation = NeededOperation.REVERIFY;
				if (!isTermInfoNeeded()) startVerifySignatureInner();
			} else {
				pref.setPrefBool("sgn-check", false);
			}
			action = ActionNeeded.ACTION_NONE;
		}
		return curState;
	}

	/**
	 * Receives the outcome of the TERMCAPABILITIES task and, on the UI side, either reports a
	 * problem or continues the operation recorded in MainActivity.
	 */
	private class TermCapabHandler implements UpdatableGUI, StorableResult, WorkTaskGUIUpdatable {
		private MainActivity main;
		private boolean success;
		private boolean noCurrency;

		public TermCapabHandler(MainActivity main) {
			super();
			this.main = main;
		}

		@Override
		public void storeResult(boolean action, String field63) {
			success = action;
			noCurrency = !General.storeTermCapab(action, field63);
		}

		@Override
		public void updateGUI(StateOfTask state) {
			switch (state) {
			case SENDING:

				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						main.dialog.setMessage(getResources().getText(R.string.textSendingRequest));
					}
				});

				break;

			case RECEIVING:

				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						main.dialog.setMessage(getResources().getText(R.string.textWaiting));
					}
				});

				break;

			default:
				break;
			}
		}

		@Override
		public void updateGUIAfterWork() {
			// The dialog is cleared so onResume and activityBindService may show a new
			// pending-action dialog later.
			if (main.dialog != null) {
				main.dialog.dismiss();
				main.dialog = null;
			}

			if (!success) {

				AlertDialog.Builder builder = new AlertDialog.Builder(main);
				builder.setTitle(getResources().getText(R.string.textInfo));
				builder.setMessage(getResources().getString(R.string.text_tc_fail));
				builder.setPositiveButton(getResources().getText(R.string.buttonOK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (main.alert != null) {
							main.alert.dismiss();
						}
					}
				});

				// alert is the same field as main.alert, because main is this activity, so the OK
				// handler can dismiss it.
				alert = builder.create();
				alert.show();
			} else if (noCurrency) {
				AlertDialog.Builder builder = new AlertDialog.Builder(main);
				builder.setTitle(getResources().getText(R.string.textInfo));
				builder.setMessage(getResources().getText(R.string.text_tc_no_cur));
				builder.setPositiveButton(getResources().getText(R.string.buttonOK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (main.alert != null) {
							main.alert.dismiss();
						}
					}
				});

				alert = builder.create();
				alert.show();
			} else {
				// Only a fully successful read reaches here; NONE falls to the default branch and
				// starts nothing.
				switch (main.operation) {
					case CLOSURE:
						main.closureOnClickInner();
						break;
					case SELL:
						main.sellOnClickInner();
						break;
					case RLM:
						main.startRLMInner();
						break;
					case REVERIFY:
						main.startVerifySignatureInner();
						break;
					default:
						break;
				}
			}
		}
	}

}
