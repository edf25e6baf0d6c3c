/*
 * Runs an Android service that drives a Bluetooth payment terminal through a bound PclService and
 * lets client apps use it through either a remote AIDL binder or a local binder, chosen by a
 * resource flag. Client packages log in to a shared static list, and each login and logout moves a
 * reference counter that starts and stops the PCL connection. Payments, refunds, reversals,
 * recovery (RLM) and text commands pass through doTrxOperation or doMessageOperation. These check
 * the computed terminal state, mark the terminal as used, exchange data with PclService on the
 * calling thread, store results with ORMLite, and report through callbacks and broadcasts.
 * Terminal state is derived from the PCL connection plus the flags lastTrxUnknown and
 * isTerminalUsed, which onCreate restores from preferences. The service also manages taximeter and
 * receipt printer connections on background threads, and PclLog writes log lines to two rotating
 * files.
 */
package cz.alnolix.ingpcl.services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import at.hale.androidbtglobal.PowerSettings;
import at.hale.haleandroidBTTPD.BackgroundTasks.HALETPD;
import at.hale.haleandroidBTTPD.BackgroundTasks.PrintJob;
import at.hale.haleandroidbtreader.BackgroundTasks.TaximeterReader;

import bluetooth.sdk.BluetoothManager;
import bluetooth.sdk.Util;

import com.alnolix.pclservice.PclService;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;
import com.alnolix.pclutilities.PclUtilities;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import cz.alnolix.ingpcl.BadInputException;
import cz.alnolix.ingpcl.StateOfTask;
import cz.alnolix.ingpcl.db.Closure;
import cz.alnolix.ingpcl.db.DatabaseHelper;
import cz.alnolix.ingpcl.db.InternalTripData;
import cz.alnolix.ingpcl.db.Transaction;
import cz.alnolix.ingpcl.taxi.General;
import cz.alnolix.ingpcl.taxi.TaxiPrinterHandler;
import cz.alnolix.ingpcl.taxi.TaxiReaderHandler;
import cz.alnolix.ingpcl.utils.ActionNeeded;
import cz.alnolix.ingpcl.utils.Preferences;
import cz.alnolix.mposservice.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as a ServiceConnection for its own binding to PclService, so onServiceConnected and
 * onServiceDisconnected here receive PclService's binder. The logged-in package list, the
 * connection counters, currentTrxState and isTerminalUsed are static, so they belong to the
 * process rather than to one service instance, and onCreate resets the counters.
 */
public class IngCZService extends Service implements IIngCZService,
		IInternalService, ServiceConnection {
	// start return codes
	public static final int RET_NOT_LOGGED_IN = -1;
	/**
	 * Negative codes returned by the remote calls. Success is 0, except that getStatus returns the
	 * terminal state value and doRemotePaymentInTask returns the id given to the new transaction.
	 */
	public static final int RET_ALREADY_LOGGED = -2;
	public static final int RET_WRONG_STATE = -3;
	public static final int RET_TRX_NOT_SGN_REQ = -4;
	public static final int RET_TRX_NOT_FOUND = -5;
	public static final int RET_NO_TERM_ACTIVATED = -6;
	public static final int RET_INVALID_VALUE = -7;
	// end return codes
	protected class PkgInfo {
		//package that is registered and configuration assigned to it
		protected String pkgName;
		/**
		 * Receipt width handed to toAsciiString when this package's receipts are rendered. It
		 * starts at DEF_CHARS_PER_LINE, and setPrinterOptions changes it only to values of 16 or
		 * more.
		 */
		protected int chars;
		/**
		 * Line terminator handed to toAsciiString with chars. setPrinterOptions replaces it only
		 * when the new value is non-null.
		 */
		protected String eol;

		/**
		 * Private, so entries are created only inside this service. registerRemote adds one per
		 * successful login.
		 */
		private PkgInfo(String pkgName, int chars, String eol) {
			this.pkgName = pkgName;
			this.chars = chars;
			this.eol = eol;
		}
	}

	/**
	 * Tag used by most log calls here. PclLog also writes it into the log file lines.
	 */
	public static final String TAG = "IngCZService_1.18";

	/**
	 * The same file name goes to PclService and to every PclUtilities instance, so terminal
	 * pairing and activation are read from one record.
	 */
	private static final String PAIRING_FILE = "pairing_addr.txt";

	//transaction operations
	private static final String OPER_SELL = "C";
	/**
	 * Operation codes written into TransactionIn. doTrxOperation compares against them to decide
	 * which terminal states allow the call and whether the trx-counter advances, which happens
	 * only for OPER_SELL. It also uses them to choose how the reply is stored. OPER_DUPLICATA is
	 * the operation sent by doRLMTrx for recovery.
	 */
	private static final String OPER_REFUND = "D";
	private static final String OPER_REVERSAL = "J";
	private static final String OPER_DUPLICATA = "K";

	//network commands to be sent to terminal
	private static final String COMMAND_INITIALIZATION = "CMD=INITIALIZATION";
	/**
	 * Text commands that doMessageOperation encodes and sends. Only COMMAND_TERM_CAPAB is also
	 * allowed while the terminal is BUSY or in FAILURE; the others need AVAILABLE.
	 */
	private static final String COMMAND_TERM_CAPAB = "CMD=TERMCAPABILITIES";
	private static final String COMMAND_CLOSURE = "CMD=CLOSURE";
	private static final String COMMAND_GET_TOKEN = "CMD=GETTOKEN";

	//channel intents
	public static final String EVENT_TERMINAL_STATE_CHANGED = "cz.alnolix.ingpcl.intent.action.TERM_STATE_CHANGED";
	/**
	 * INTERNAL_PCL_BIND_CHANGED goes only to this app's own package. The EVENT_* actions are also
	 * sent to each logged-in client package.
	 */
	public static final String INTERNAL_PCL_BIND_CHANGED = "cz.alnolix.ingpcl.intent.action.PCL_BIND_CHANGED";
	public static final String EVENT_TRANSACTION_END = "cz.alnolix.ingpcl.intent.action.TRANSACTION_END";
	public static final String EVENT_DO_PRINT_RCPT = "cz.alnolix.ingpcl.intent.action.DO_PRINT_RCPT";
	public static final String EVENT_DO_VERIFY_SIGNATURE = "cz.alnolix.ingpcl.intent.action.DO_VERIFY_SIGNATURE";
	/**
	 * Action broadcast by PclService on a state change. onCreate registers the receiver above for
	 * it, and onDestroy unregisters it.
	 */
	private static final String INTERNAL_PCL_STATE_CHANGED_BC = "com.alnolix.pclservice.intent.action.STATE_CHANGED";

	//constants
	private static final String PACKAGE_NAME = "cz.alnolix.mposservice";
	/**
	 * Defaults given to every new PkgInfo at login, until the client calls setPrinterSettings.
	 */
	private static final int DEF_CHARS_PER_LINE = 32;
	private static final String DEF_END_OF_LINE = "\n";
	/**
	 * Static switch read by every PclLog method. onBind overwrites it on each bind from the
	 * ENABLE_LOG extra, while onStartCommand sets it only on the first start; both default to
	 * true.
	 */
	private static boolean mLogEnabled = true;

	//variable to count how many times door to PCL service was opened
	private static int pclConnectionCounter = 0;
	//variable to count how many times doors to hale wrapper were opened
	private static int haleConnectionCounter = 0;
	//variable to count how many times doors to printer were opened
	private static int printerConnectionCounter = 0;

	//list of packages that are currently logged in
	private static List<PkgInfo> pkgInfos = new CopyOnWriteArrayList<PkgInfo>();
	/**
	 * logToFile synchronizes on this object, so appends and the size-based rotation from different
	 * threads do not interleave.
	 */
	public static final Object mFileLock = new Object();

	/**
	 * Set from the return value of bindService and cleared in releaseService. isTerminalConnected
	 * needs it to be true and mPCLService to be non-null.
	 */
	private boolean mPCLBound = false;
	/**
	 * Guards startPclService and stopPclService against starting or stopping PclService twice.
	 */
	private boolean mPCLStarted = false;
	/**
	 * Assigned only in onServiceConnected, which runs some time after bindService, and cleared on
	 * disconnect. Any call on it before that point would dereference null.
	 */
	private PclService mPCLService = null;

	//set while an operation is running on the terminal or a signature check is pending
	private volatile static boolean isTerminalUsed = false;
	//last trx ended normally OK/NOK
	private boolean lastTrxUnknown;
	//service started flag
	private static boolean mThisServiceStarted = false;

	//listens to terminal state changes coming from PCL service and forwards intent to client packages
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		// Runs on the main thread for each PclService state broadcast and forwards the recomputed
		// state to this app and to every logged-in client.
		@Override
		public void onReceive(Context context, Intent intent) {

			// The incoming state text is only logged. The state that is forwarded is recomputed by
			// getTerminalState inside sendTermStateChange.
			String state = intent.getStringExtra("state");
			// An unavailable terminal marks the stored terminal capabilities as stale, so the next
			// currency or closure request first runs COMMAND_TERM_CAPAB.
			if (getTerminalState() == TerminalState.UNAVAILABLE) {
				General.needTermCapab = true;
			}
			PclLog.w(IngCZService.this, TAG, "bc received - " + state);
			sendTermStateChange();

		}
	};

	// ------------------------ remote service stuff
	private final IBinder mRemoteBinder = new IngRemoteBinder();
	/**
	 * Both binders are built for every instance, and onBind hands out one of them according to
	 * R.bool.exportService.
	 */
	private final IBinder mLocalBinder = new IngLocalBinder();

	private static final int TRX_STATE_NONE = -1; 
	private static final int TRX_STATE_STARTED = 0; 
	/**
	 * The state of the latest sell or RLM moves STARTED, then FINISHED_ON_TM once the terminal
	 * answered, then SGN_CHECK or ENDED. A reversal moves it straight to ENDED. It lives only in
	 * memory; across restarts only the trx-counter, trx-last and sgn-check preferences remain.
	 */
	private static final int TRX_STATE_FINISHED_ON_TM = 1; 
	//in case of signature required
	private static final int TRX_STATE_SGN_CHECK = 2; 
	//trx ended OK
	private static final int TRX_STATE_ENDED = 3; 
	//current trx state in process, pending etc.
	private static int currentTrxState = TRX_STATE_NONE;
	
	// --------------------------remote service stuff
	/**
	 * Looks for options that user has set for particular package, null if not logged in
	 */
	private PkgInfo lookupInfo(String pkgName) {
		// A linear scan over the CopyOnWriteArrayList. Iteration works on a snapshot, so a login
		// or logout on another binder thread cannot break the loop. The first package with the
		// same name wins.
		for (PkgInfo info : IngCZService.pkgInfos) {
			if (info.pkgName.equals(pkgName)) {
				IngCZService.PclLog.d(this, TAG, "lookupInfo " + pkgName + " found");
				return info;
			}
		}

		IngCZService.PclLog.i(this, TAG, "lookupInfo " + pkgName + " not found, return null");
		return null;
	}

	protected void sendTermStateChange() {
		// Computes the state once for the log line and again for the intent. Each call can query
		// PclService's server status and may set General.needTermCapab.
		IngCZService.PclLog.i(this, "STATE","sendTermStateChange State:"+getTerminalState().toString()+" termUsed:"+isTerminalUsed );
		String state = getTerminalState().toString();
		Intent i = new Intent();
		i.setAction(EVENT_TERMINAL_STATE_CHANGED);
		i.putExtra("state", state);
		// The first broadcast targets this app's own package. The loop then retargets the same
		// Intent at each logged-in package, so every broadcast is explicit to a single receiver.
		i.setPackage(PACKAGE_NAME);

		sendBroadcast(i);

		for (PkgInfo info : pkgInfos) {
			i.setPackage(info.pkgName);
			sendBroadcast(i);
		}
	}

	/**
	 * Set a service connection to PclService
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder boundService) {
		IngCZService.PclLog.d(this, TAG, "PCL service connected");

		// The cast holds because initService binds to PclService in-process, whose binder is its
		// LocalBinder. A binder of any other type would throw ClassCastException here.
		PclService.LocalBinder localBinder = (PclService.LocalBinder) boundService;
		mPCLService = localBinder.getService();

		// Tells this app's own components that the terminal link is now usable. The terminal state
		// itself only changes once isTerminalConnected sees the new service.
		Intent i = new Intent();
		i.setAction(INTERNAL_PCL_BIND_CHANGED);
		i.putExtra("state", "BIND");
		i.setPackage(PACKAGE_NAME);
		sendBroadcast(i);
	}

	/**
	 * Release a service connection to PclService
	 */
	@Override
	public void onServiceDisconnected(ComponentName className) {
		IngCZService.PclLog.d(this, TAG, "PCL service disconnected");

		// With mPCLService null, isTerminalConnected returns false and getTerminalState reports
		// UNAVAILABLE. mPCLBound stays true until releaseService runs.
		mPCLService = null;

		Intent i = new Intent();
		i.setAction(INTERNAL_PCL_BIND_CHANGED);
		i.putExtra("state", "UNBIND");
		i.setPackage(PACKAGE_NAME);
		sendBroadcast(i);
	}

	/**
	 * Login succeeds only for a package that is not yet in the list, and only while a paired
	 * terminal is activated. Success adds a PkgInfo with default printer options and increments
	 * the PCL reference count through startPCL. Each successful login therefore has to be balanced
	 * by unregisterRemote, or the PCL service stays running until onDestroy.
	 */
	public int registerRemote(String pkgname, String pass) {

		int ret;

		if (isAppLogged(pkgname)) {
			ret = RET_ALREADY_LOGGED;
			IngCZService.PclLog.i(this, TAG, "registerRemote " + pkgname + " already logged in, ret=" + ret);

		}
		else if (!isTerminalActivated()) {
			ret = RET_NO_TERM_ACTIVATED;
			IngCZService.PclLog.w(this, TAG, "registerRemote " + pkgname + ", no selected terminal, ret=" + ret);
		} else {
			PkgInfo info = new PkgInfo(pkgname, DEF_CHARS_PER_LINE,
					DEF_END_OF_LINE);
			IngCZService.pkgInfos.add(info);

			ret = 0;
			startPCL();
			IngCZService.PclLog.d(this, TAG, "registerRemote " + pkgname + " OK, ret=" + ret);
		}

		return ret;
	}

	/**
	 * Updates the receipt layout of a logged-in package. Widths below 16 return RET_INVALID_VALUE
	 * and leave both options unchanged. For example, chars 40 with eol null gives a width of 40
	 * and keeps the previous terminator "\n".
	 */
	public int setPrinterOptions(String pkgname, int chars, String eol) {
		int ret;

		if (!isAppLogged(pkgname)) {
			ret = RET_NOT_LOGGED_IN;
			IngCZService.PclLog.w(this, TAG, "setPrinterOptions " + pkgname
					+ " not logged in, rets " + ret);
		} else {
			PkgInfo info = lookupInfo(pkgname);

			// isAppLogged and lookupInfo scan the list separately, so a logout on another thread
			// in between can still leave info null here.
			if (info == null) {
				ret = RET_NOT_LOGGED_IN;
				IngCZService.PclLog.w(this, TAG, "setPrinterOptions " + pkgname
						+ " not logged in, rets " + ret);
			} else {
				if (chars < 16) {
					ret = RET_INVALID_VALUE;
					IngCZService.PclLog.w(this, TAG, "setPrinterOptions " + pkgname
							+ ", invalid options " + chars +", rets " + ret);
				} else {
					info.chars = chars;
					if (eol != null) {
						info.eol = eol;
					}

					ret = 0;
					IngCZService.PclLog.d(this, TAG, "setPrinterOptions " + pkgname + " OK, ret=" + ret);
				}
			}
		}

		return ret;
	}

	/**
	 * Runs only when getStatus returns 1; any other state value, or RET_NOT_LOGGED_IN, yields
	 * null, as does a package missing from the list. If the capabilities are stale,
	 * COMMAND_TERM_CAPAB is exchanged with the terminal on the calling binder thread, blocking it,
	 * and General.storeTermCapab saves the reply. The result joins each currency's text with a
	 * trailing "|", for example "c1|c2|" for two currencies. It is an empty string when the
	 * capabilities are still stale afterwards or no currencies are known.
	 */
	public String getSupportedCurrencies(String pkgname) {
		String ret = null;
		if (getStatus(pkgname) != 1) {
			IngCZService.PclLog.w(this, TAG, "getSupportedCurrencies: Terminal is not available");
		} else {
			PkgInfo pkgInfo = lookupInfo(pkgname);
			if (pkgInfo == null) {
				IngCZService.PclLog.w(this, TAG, "getSupportedCurrencies: Package " + pkgname + " is not logged in");
			} else {
				if (General.needTermCapab) {
					IngCZService.PclLog.d(this, TAG, "getSupportedCurrencies: invoking Term capab");
					StorableResult sr = new StorableResult() {

						@Override
						public void storeResult(boolean success, String result) {
							General.storeTermCapab(success, result);
						}
					};
					doTermCapab(null, sr);
				}

				StringBuilder sb = new StringBuilder();
				// needTermCapab is checked again because a failed capability exchange leaves it
				// set. Then no currencies are listed rather than outdated ones.
				if (!General.needTermCapab && General.myCurrencies != null && General.myCurrencies.length > 0) {
					for (General.MyCurrency cur: General.myCurrencies) {
						sb.append(cur.toString()).append("|");
					}
				}
				IngCZService.PclLog.d(this, TAG, "getSupportedCurrencies rets \"" + sb.toString() + "\"");
				ret = sb.toString();
			}
		}
		return ret;
	}

	/**
	 * Receives the raw closure reply from the callback inside doRemoteClosure. It is an instance
	 * field, so closures running at the same time on different binder threads share it.
	 */
	private String clsTemp;

	/**
	 * Requires getStatus to return 1 and the package to be logged in. It refreshes the
	 * capabilities when they are stale, then runs the closure synchronously. Through StoreCLSToDB
	 * the closure is stored in the database before clsTemp receives the raw reply. If the reply
	 * parses as a Closure, the method returns its remote string and sends the merchant receipt to
	 * the calling package. On BadInputException it returns null and sends no receipt.
	 */
	public String doRemoteClosure(String pkgname) {
		clsTemp = null;
		String ret = null;
		if (getStatus(pkgname) != 1) {
			IngCZService.PclLog.w(this, TAG, "doRemoteClosure: Terminal is not available");
		} else {
			PkgInfo pkgInfo = lookupInfo(pkgname);
			if (pkgInfo == null) {
				IngCZService.PclLog.w(this, TAG, "doRemoteClosure: Package " + pkgname + " is not logged in");
			} else {
				if (General.needTermCapab) {
					IngCZService.PclLog.d(this, TAG, "doRemoteClosure: invoking Term capab");
					StorableResult sr = new StorableResult() {

						@Override
						public void storeResult(boolean success, String result) {
							General.storeTermCapab(success, result);
						}
					};
					doTermCapab(null, sr);
				}

				IngCZService.PclLog.d(this, TAG, "doRemoteClosure: invoking Closure");
				StorableResult sr = new StorableResult() {

					@Override
					public void storeResult(boolean success, String result) {
						clsTemp = result;
					}
				};
				//this is storing to DB all closures
				doClosure(null, sr);

				Closure cls;
				try {
					cls = new Closure(clsTemp);

					ret = cls.toRemoteString();

					IngCZService.PclLog.d(this, TAG, "sending cls rcpt merchant to " + pkgInfo.pkgName);

					Intent i = new Intent();
					i.setAction(EVENT_DO_PRINT_RCPT);
					i.putExtra("type", "MERCHANT");
					// The receipt parts are rendered with the caller's width and terminator and
					// joined into one String before sending.
					List<String> list = cls.toAsciiString(pkgInfo.chars, pkgInfo.eol);
					StringBuilder sb = new StringBuilder();
					for (String part : list) {
						sb.append(part);
					}
					String rcptMerch = sb.toString();
					i.putExtra("content", rcptMerch);
					i.setPackage(pkgname);

					//send String instead of list, optimize size
					sendBroadcast(i);

				} catch (BadInputException e) {
					e.printStackTrace();
				}

				IngCZService.PclLog.d(this, TAG, "doRemoteClosure rets \"" + ret + "\"");
			}
		}
		return ret;
	}
	//temporary storage of RSM
	private String rsmTemp;
	/**
	 * Sends COMMAND_INITIALIZATION synchronously on the binder thread. It returns 0 once the
	 * exchange was attempted for a logged-in package while getStatus returned 1, whatever the
	 * terminal answered. Otherwise it returns RET_NOT_LOGGED_IN, also when the terminal is not in
	 * that state.
	 */
	public int doRemoteRSM(String pkgname) {
		int ret = RET_NOT_LOGGED_IN;
		if (getStatus(pkgname) != 1) {
			IngCZService.PclLog.w(this, TAG, "doRemoteRSM: Terminal is not available");
		} else {
			PkgInfo pkgInfo = lookupInfo(pkgname);
			if (pkgInfo == null) {
				IngCZService.PclLog.w(this, TAG, "doRemoteRSM: Package " + pkgname + " is not logged in");
			} else {
				StorableResult sr = new StorableResult() {

					@Override
					public void storeResult(boolean success, String result) {
						rsmTemp = result;
					}
				};
				doInitialization(null, sr);
				IngCZService.PclLog.d(this, TAG, "doRemoteRSM: " + rsmTemp);
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * Same scan as lookupInfo, reduced to a yes or no answer.
	 */
	protected boolean isAppLogged(String pkgname) {
		for (PkgInfo info : IngCZService.pkgInfos) {
			if (info.pkgName.equals(pkgname)) {
				IngCZService.PclLog.d(this, TAG, "isAppLogged " + pkgname + " rets true");
				return true;
			}
		}

		IngCZService.PclLog.i(this, TAG, "isAppLogged " + pkgname + " rets false");
		return false;
	}

	/**
	 * For a logged-in package, returns TerminalState.toInt of the state computed right now;
	 * otherwise returns RET_NOT_LOGGED_IN. Several remote methods accept work only when this
	 * returns 1.
	 */
	public int getStatus(String pkgname) {
		int ret;

		if (isAppLogged(pkgname)) {
			ret = getTerminalState().toInt();
		} else {
			ret = RET_NOT_LOGGED_IN;
			IngCZService.PclLog.w(this, TAG, "getStatus " + pkgname
					+ " not logged in");
		}

		return ret;
	}

	/**
	 * Removes the first entry with this name, which is safe while iterating because the iterator
	 * is a snapshot, and then lowers the PCL reference count. Example: with two logged-in packages
	 * the counter is 2; the first logout leaves 1 and PCL running, and the second reaches 0 and
	 * stops PclService.
	 */
	public int unregisterRemote(String pkgname) {
		int ret;

		if (isAppLogged(pkgname)) {
			for (PkgInfo info : IngCZService.pkgInfos) {
				if (info.pkgName.equals(pkgname)) {
					IngCZService.pkgInfos.remove(info);
					break;
				}
			}
			ret = 0;
			IngCZService.this.stopPCL();
		} else {
			ret = RET_NOT_LOGGED_IN;
		}

		return ret;
	}

	/**
	 * Recovery is accepted only in the FAILURE state, meaning the terminal is connected and the
	 * last transaction outcome is unknown, and only while no operation holds the terminal. The
	 * RemoteTransactionTask is started with execute, so the method returns 0 at once and the
	 * outcome arrives later through the task.
	 */
	public int doRemoteRLM(String pkgname) {
		int ret;
		if (!isAppLogged(pkgname)) {
			ret = RET_NOT_LOGGED_IN;
			IngCZService.PclLog.w(this, TAG, "doRemoteRLM: Package " + pkgname + " is not logged in");
		} else {
			PkgInfo info = lookupInfo(pkgname);

			if (info == null) {
				ret = RET_NOT_LOGGED_IN;
				IngCZService.PclLog.w(this, TAG, "doRemoteRLM: Package " + pkgname + " is not logged in");
			} else {
				if (getTerminalState() != TerminalState.FAILURE || isTerminalUsed) {
					ret = RET_WRONG_STATE;
					IngCZService.PclLog.w(this, TAG, "doRemoteRLM: the terminal is not at correct state: "
							+ getTerminalState().toString() + " isTerminalUsed:"+isTerminalUsed );
				} else {
					//prepare task and start it
					RemoteTransactionTask rtt = new RemoteTransactionTask(this, info);
					rtt.execute((Void[]) null);
					ret = 0;
					IngCZService.PclLog.d(this, TAG, "doRemoteRLM started OK - ret=" + ret);
				}
			}
		}

		return ret;
	}

	/**
	 * Validates the optional variable symbol: at most 10 characters, ASCII letters and digits
	 * only. For example "AB12345" is accepted, while "AB-1" is rejected at the '-' and an
	 * 11-character symbol is rejected by its length. A null symbol skips these checks. Validation
	 * happens only after getStatus returned 1 and the package was found; otherwise the result is
	 * RET_NOT_LOGGED_IN.
	 */
	public int doRemotePaymentInTask(String pkgname, String amount,
			String currency, String varSymbol) {
		int ret = RET_NOT_LOGGED_IN;

		if (getStatus(pkgname) == 1) {
			PkgInfo pkgInfo = lookupInfo(pkgname);
			if (pkgInfo != null) {
				if (varSymbol != null) {
					if (varSymbol.length() > 10) {
						ret = RET_INVALID_VALUE;
						return ret;
					}
					for (int i = 0; i < varSymbol.length(); i++) {
						char c = varSymbol.charAt(i);
						if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
								&& (c < '0' || c > '9')) {
							ret = RET_INVALID_VALUE;
							return ret;
						}
					}
				}
				//current TRX counter is the id of the new transaction
				Preferences pref = new Preferences(this);
				// Returns the counter before the task starts. The sell branch of doTrxOperation
				// uses this same value as the serial id and then stores counter + 1. For example,
				// 57 is returned and the counter becomes 58, which is why later checks compare an
				// id with trx-counter - 1.
				ret = pref.getPrefInt("trx-counter", Preferences.PREF_DEF_TRX_COUNTER);

				//prepare task and start it
				RemoteTransactionTask rtt = new RemoteTransactionTask(this, amount, currency,
						varSymbol, pkgInfo);
				rtt.execute((Void[]) null);
				IngCZService.PclLog.d(this, TAG, "Service doRemotePaymentInTask - trxID "
						+ ret);

			}
		}

		return ret;
	}

	/**
	 * Requests a token synchronously on the binder thread. RemTokenRes captures the callback
	 * values, so the result is the terminal reply text, or null when the state check or the
	 * exchange failed, or when getStatus did not return 1.
	 */
	public String doRemoteMessageToken(String pkgname) {
		String ret = null;

		if (getStatus(pkgname) == 1) {
			PkgInfo pkgInfo = lookupInfo(pkgname);
			if (pkgInfo != null) {
				RemTokenRes rtr = new RemTokenRes();
				doGetToken(null, rtr);
				IngCZService.PclLog.d(this, TAG, "Service doRemoteMessageToken - token "
						+ rtr.success + " " + rtr.result);
				ret = rtr.result;
			}
		}

		return ret;
	}

	/**
	 * Accepts a verdict only for the latest transaction (id == trx-counter - 1) while
	 * currentTrxState is SGN_CHECK; otherwise it returns RET_TRX_NOT_SGN_REQ, or RET_TRX_NOT_FOUND
	 * when the record is missing. Approval frees the terminal, ends the signature state and sends
	 * the customer receipt before EVENT_TRANSACTION_END with the transaction's identifiers.
	 * Rejection hands the stored transaction to a RemoteTransactionTask, and isTerminalUsed stays
	 * set. doTrxOperation accepts a reversal in the BUSY state only when hasLock is true.
	 * sgn-check is cleared in both cases.
	 */
	public int doRemoteSignatureVerifyResult(String pkgname, int id,
			boolean verified) {
		int ret = 0;

		if (!isAppLogged(pkgname)) {
			ret = RET_NOT_LOGGED_IN;
		}
		else {
			PkgInfo info = lookupInfo(pkgname);
			if (info == null) {
				ret = RET_NOT_LOGGED_IN;
			} else {
				Preferences pref = new Preferences(this);

				int trxId = pref.getPrefInt("trx-counter",
						Preferences.PREF_DEF_TRX_COUNTER);
				// Example: after a sell with id 57 the counter is 58, so only id 57 passes, and
				// only while its signature is pending.
				if (id != (trxId - 1) || currentTrxState != TRX_STATE_SGN_CHECK) {
					ret = RET_TRX_NOT_SGN_REQ;
				} else {
					Transaction trx = Transaction.getTransactionForID(id, this);

					if (trx == null) {
						ret = RET_TRX_NOT_FOUND;
					} else {
						if (verified) {
							unlockTerminal();
							endSgnProccessing();//change current trx state
							pref.setPrefBool("sgn-check", false);

							IngCZService.PclLog.i(this, TAG, "sending rcpt customer to " + info.pkgName);

							Intent i = new Intent();
							i.setAction(EVENT_DO_PRINT_RCPT);
							i.putExtra("type", "CUSTOMER");
							List<String> list = trx.toAsciiString(info.chars, info.eol, RcptType.RCPT_CUSTOMER);
							StringBuilder sb = new StringBuilder();
							for (String part : list) {
								sb.append(part);
							}
							String rcptCust = sb.toString();
							i.putExtra("content", rcptCust);
							i.setPackage(pkgname);
							//send String instead of list, optimize size
							sendBroadcast(i);
							//send response about the end of trx
							IngCZService.PclLog.i(this, TAG, "sending transaction end to " + info.pkgName);
							Intent i1 = new Intent();
							i1.setAction(EVENT_TRANSACTION_END);
							i1.putExtra("trxId", trx.getSerialId());
							i1.putExtra("result", "APPROVED");
							i1.putExtra("termId", trx.getTermID());
							i1.putExtra("batch", trx.getBatch());
							i1.putExtra("transId", trx.getTransId());
							i1.putExtra("authCode", trx.getAuthcode());

							i1.setPackage(pkgname);
							sendBroadcast(i1);
						}
						else{
							//reversal of the transaction whose signature was rejected
							RemoteTransactionTask rtt = new RemoteTransactionTask(this, 
									info, trx);
							rtt.execute((Void[]) null);
							IngCZService.PclLog.d(this, TAG, "Service doRemoteSignatureVerifyResult reversal on sgn fail - trxID "
									+ id);
						}

						pref.setPrefBool("sgn-check", false);

					}
				}
			}
		}

		return ret;
	}

	/**
	 * The order of checks decides the answer. A stored reversal or refund reports CANCELLED first;
	 * since a reversal takes its parent's serial id, a reversed sell reports CANCELLED. Next the
	 * latest id reports INPROGRESS while its sell has not ended or the last outcome is unknown,
	 * then SGN_CHECK, then APPROVED with identifiers for any stored record. Every other id,
	 * including one never used, reports DECLINED.
	 */
	public String stateOfTrx(String pkgname, int id) {
		String ret = null;
		if (!isAppLogged(pkgname)) {
			IngCZService.PclLog.w(this, TAG, "stateOfTrx: Package " + pkgname + " is not logged in");
		} else {
			Preferences pref = new Preferences(this);
			int trxId = pref.getPrefInt("trx-counter",
					Preferences.PREF_DEF_TRX_COUNTER);

			IngCZService.PclLog.d(this, TAG, "IngCZService stateOfTrx - curTrxId " + trxId
					+ ", query for trxId " + id);

			// trxId again pointing to next free! subtract 1 for current operation
			StringBuilder sb = new StringBuilder();

			Transaction trx = Transaction.getTransactionForID(id, this);
			if (trx != null && (trx.getTrxType() == TransactionType.REVERSAL || trx
					.getTrxType() == TransactionType.REFUND)) {
				sb.append("CANCELLED").append("|");
			} else if (id == (trxId - 1) && (currentTrxState == TRX_STATE_STARTED ||
					currentTrxState == TRX_STATE_FINISHED_ON_TM || lastTrxUnknown )) {
				sb.append("INPROGRESS").append("|");
			} else if (id == (trxId - 1) && currentTrxState == TRX_STATE_SGN_CHECK) {
				sb.append("SGN_CHECK").append("|");
			} else if (trx != null) {
				sb.append("APPROVED").append("|").append("TERMID=").append(trx.getTermID());
				sb.append("|").append("BATCH=").append(trx.getBatch());
				sb.append("|").append("TRANSID=").append(trx.getTransId());
				sb.append("|").append("AUTHCODE=").append(trx.getAuthcode()).append("|");
			} else {
				sb.append("DECLINED").append("|");
			}
			IngCZService.PclLog.d(this, TAG, "stateOfTrx rets " + sb.toString());
			ret = sb.toString();
		}

		return ret;
	}

	/**
	 * Returns receipt text rather than broadcasting it. The latest sell, while its signature check
	 * is pending, is rendered as the merchant copy; any other stored transaction is rendered as a
	 * duplicate. It returns null for a package that is not logged in or an unknown id.
	 */
	public String printDuplicata(String pkgname, int id) {
		String ret = null;
		
		if (isAppLogged(pkgname)) {
			PkgInfo info = lookupInfo(pkgname);
			if (info != null) {
				Transaction trx = Transaction.getTransactionForID(id, this);
				Preferences pref = new Preferences(this);
				int trxId = pref.getPrefInt("trx-counter",
						Preferences.PREF_DEF_TRX_COUNTER);
				if (trx != null) {
					// if it is SELL and ID we are looking for is the latest
					// then mark as merchant copy else simply print duplicate
					if (trx.getTrxType() == TransactionType.SELL
							&& id == (trxId - 1)
							&& currentTrxState == TRX_STATE_SGN_CHECK ) {
						List<String> list = trx.toAsciiString(info.chars,
								info.eol, RcptType.RCPT_MERCHANT);
						StringBuilder sb = new StringBuilder();
						for (String part : list) {
							sb.append(part);
						}
						ret = sb.toString();
					} else {
						List<String> list = trx.toAsciiString(info.chars,
								info.eol, RcptType.RCPT_DUPLICATA);
						StringBuilder sb = new StringBuilder();
						for (String part : list) {
							sb.append(part);
						}
						ret = sb.toString();
					}
				}
			}
		}
		return ret;
	}

	// ------------------- service lifecycle stuff ------------------------

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind overwrites the logging switch, unlike onStartCommand, and the binder type
		// returned is fixed by resources.
		IngCZService.PclLog.d(this, TAG, "onBind");

		//set thisservicestarted flag
		if (!mThisServiceStarted) {
			// Only records that the service is in use, so a later onStartCommand no longer reads
			// ENABLE_LOG.
			mThisServiceStarted = true;
		}
		//set if logs shall be enabled
		if (intent != null) {
			mLogEnabled = intent.getBooleanExtra("ENABLE_LOG", true);
		}

		// A true exportService resource gives external clients the AIDL binder. Otherwise
		// in-process callers receive the local binder and call IIngCZService directly.
		return getResources().getBoolean(R.bool.exportService) ? mRemoteBinder : mLocalBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IngCZService.PclLog.d(this, TAG, "onStartCommand");

		// The ENABLE_LOG extra is honoured only for the first start or bind since the last
		// onDestroy; the super call supplies the restart mode.
		if (!mThisServiceStarted && intent != null) {
			mLogEnabled = intent.getBooleanExtra("ENABLE_LOG", true);

			mThisServiceStarted = true;
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Resets the static connection counters, which can hold values from an earlier instance in the
	 * same process, and starts listening for PclService state broadcasts. It then restores the
	 * flags that getTerminalState depends on.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		IngCZService.PclLog.d(this, TAG, "current pclConnectionCounter " + IngCZService.pclConnectionCounter);
		IngCZService.pclConnectionCounter = 0;
		haleConnectionCounter = 0;
		printerConnectionCounter = 0;
		IngCZService.PclLog.d(this, TAG, "onCreate, pclConnectionCounter set to 0");

		IntentFilter filter = new IntentFilter();
		filter.addAction(INTERNAL_PCL_STATE_CHANGED_BC);
		registerReceiver(receiver, filter);

		// lastTrxUnknown becomes true if trx-last or trx-started was saved as true, so a
		// transaction cut off by a crash restarts in FAILURE. isTerminalUsed comes from sgn-check,
		// so a pending signature keeps the terminal BUSY after a restart.
		Preferences pref = new Preferences(this);
		boolean trxStarted = pref.getPrefBool("trx-started", false);
		//set flag concering uncertain transaction state from last time
		lastTrxUnknown = pref.getPrefBool("trx-last", false) || trxStarted;
		//set terminal used flag if awaiting signature verification
		isTerminalUsed = pref.getPrefBool("sgn-check", false);
	}

	/**
	 * Logs out every package, each lowering the PCL counter, and then stops PclService if the
	 * counter is still above zero. The taximeter connection is shut down when enableHale is set,
	 * and the direct printer otherwise. haleStop queues its disconnect on the executor before
	 * shutdown, and shutdown still runs tasks that were already submitted.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		// unbind from the service
		IngCZService.PclLog.d(this, TAG, "currently logged in " + IngCZService.pkgInfos.size());

		// iterate over a copy, unregisterRemote removes from the list
		for (PkgInfo info : new ArrayList<PkgInfo>(IngCZService.pkgInfos)) {
			unregisterRemote(info.pkgName);
		}

		IngCZService.PclLog.d(this, TAG, "current pclConnectionCounter " + IngCZService.pclConnectionCounter);
		if (IngCZService.pclConnectionCounter > 0) {
			IngCZService.PclLog.d(this, TAG, "PCL shutdown needed");
			stopPclService();
		}
		if (getResources().getBoolean(R.bool.enableHale) && haleConnectionCounter > 0) {
			IngCZService.PclLog.i(this, TAG, "hale needs to be shutdown"); 
			haleStop();
		}
		if (!getResources().getBoolean(R.bool.enableHale) && printerConnectionCounter > 0) {
			printerStop();
		}
		IngCZService.PclLog.d(this, TAG, "onDestroy, pclConnectionCounter set to 0");
		IngCZService.pclConnectionCounter = 0;
		haleConnectionCounter = 0;
		//set this service canstart flag
		if (mThisServiceStarted) {
			mThisServiceStarted = false;
		}

		unregisterReceiver(receiver);
		executor.shutdown();
	}

	@Override
	public List<Closure> getClsAll() {
		// Each database method takes the ORMLite helper and releases it again, and every getHelper
		// must be paired with releaseHelper. Results are sorted by the entities' natural order.
		DatabaseHelper dbHelp = OpenHelperManager.getHelper(this,
				DatabaseHelper.class);
		RuntimeExceptionDao<Closure, Integer> clsRuntimeDao = dbHelp
				.getClsRuntimeDao();
		List<Closure> allCls = clsRuntimeDao.queryForAll();
		Collections.sort(allCls);

		OpenHelperManager.releaseHelper();

		return allCls;
	}

	@Override
	public List<Transaction> getTrxAll() {
		// Same acquire, query, sort and release pattern as getClsAll, over the stored
		// transactions.
		DatabaseHelper dbHelp = OpenHelperManager.getHelper(this,
				DatabaseHelper.class);
		RuntimeExceptionDao<Transaction, Integer> trxRuntimeDao = dbHelp
				.getTrxRuntimeDao();
		List<Transaction> allTrx = trxRuntimeDao.queryForAll();
		Collections.sort(allTrx);

		OpenHelperManager.releaseHelper();
		return allTrx;
	}

	@Override
	public List<InternalTripData> getTdsAll() {
		// Same pattern over the stored trip data records.
		DatabaseHelper dbHelp = OpenHelperManager.getHelper(this,
				DatabaseHelper.class);
		RuntimeExceptionDao<InternalTripData, Integer> itdRuntimeDao = dbHelp
				.getTdsRuntimeDao();
		List<InternalTripData> allItd = itdRuntimeDao.queryForAll();
		Collections.sort(allItd);

		OpenHelperManager.releaseHelper();
		return allItd;
	}

	@Override
	public void createTD(InternalTripData td) {
		// Inserts one trip data record, with a helper acquired and released around the call.
		DatabaseHelper dbHelp = OpenHelperManager.getHelper(this,
				DatabaseHelper.class);
		RuntimeExceptionDao<InternalTripData, Integer> itdRuntimeDao = dbHelp
				.getTdsRuntimeDao();
		itdRuntimeDao.create(td);

		OpenHelperManager.releaseHelper();
	}

	@Override
	public void updateTD(InternalTripData td) {
		// Writes changes of an existing trip data record back to the database.
		DatabaseHelper dbHelp = OpenHelperManager.getHelper(this,
				DatabaseHelper.class);
		RuntimeExceptionDao<InternalTripData, Integer> itdRuntimeDao = dbHelp
				.getTdsRuntimeDao();
		itdRuntimeDao.update(td);

		OpenHelperManager.releaseHelper();
	}

	/**
	 * Starts PclService with the package and pairing file extras and binds to it only when
	 * startService found the service. mPCLStarted prevents a second start while it runs.
	 */
	private void startPclService() {
		if (!mPCLStarted) {
			Intent i = new Intent(this, PclService.class);
			i.putExtra("PACKAGE_NAME", PACKAGE_NAME);
			i.putExtra("FILE_NAME", PAIRING_FILE);

			IngCZService.PclLog.w(this, "PCL-serv", "start");

			if (getApplicationContext().startService(i) != null) {
				mPCLStarted = true;

				initService();
			}
		}
	}

	/**
	 * Unbinds before stopping. mPCLStarted is cleared only when stopService reports that a running
	 * service was stopped.
	 */
	private void stopPclService() {
		if (mPCLStarted) {
			releaseService();

			Intent i = new Intent(this, PclService.class);
			if (getApplicationContext().stopService(i)) {
				IngCZService.PclLog.w(this, "PCL-serv", "stop");
				mPCLStarted = false;
			}
		}
	}

	protected void initService() {
		IngCZService.PclLog.d(this, "PCL-serv", "initService");

		Intent intent = new Intent(this, PclService.class);
		intent.putExtra("PACKAGE_NAME", PACKAGE_NAME);
		intent.putExtra("FILE_NAME", PAIRING_FILE);
		// bindService returns before the connection exists. mPCLService stays null until
		// onServiceConnected, so the terminal reads as UNAVAILABLE for that short time.
		mPCLBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds only when a binding was made, because unbindService throws IllegalArgumentException
	 * for a connection that is not bound.
	 */
	protected void releaseService() {
		if (mPCLBound) {
			IngCZService.PclLog.d(this, "PCL-serv", "releaseService");

			unbindService(this);
			mPCLBound = false;
		}
	}

	/**
	 * Reference-counted start: only the call that finds the counter at 0 starts PclService, and
	 * every call increments it.
	 */
	@Override
	public void startPCL() {
		if (IngCZService.pclConnectionCounter == 0) {
			IngCZService.PclLog.d(this, TAG, "startPCL - PCL startup");
			startPclService();
		}
		IngCZService.pclConnectionCounter++;
	}

	@Override
	public void stopPCL() {
		// The counter is decremented without a lower bound. Any value of 0 or less stops
		// PclService, and mPCLStarted makes repeated stops harmless.
		IngCZService.pclConnectionCounter--;
		if (IngCZService.pclConnectionCounter <= 0) {
			IngCZService.PclLog.d(this, TAG, "stopPCL - PCL shutdown");
			stopPclService();
		}
	}

	/**
	 * True when at least one paired companion in the pairing file is marked activated.
	 * registerRemote uses this to refuse logins.
	 */
	private boolean isTerminalActivated() {
		PclUtilities mPclUtil = new PclUtilities(this, PACKAGE_NAME, PAIRING_FILE);

		Set<PclUtilities.BluetoothCompanion> set = mPclUtil.GetPairedCompanions();
		if (set == null || set.size() == 0)
			return false;
		for (PclUtilities.BluetoothCompanion bc: set) {
			if (bc.isActivated()) {
				return true;
			}
		}

		return false;

	}

	/**
	 * Wraps each paired companion with its Bluetooth device and activation flag.
	 */
	@Override
	public Set<BluetoothTerminal> listPairedTerminals() {
		PclUtilities mPclUtil = new PclUtilities(this, PACKAGE_NAME, PAIRING_FILE);

		Set<PclUtilities.BluetoothCompanion> set = mPclUtil.GetPairedCompanions();
		Set<BluetoothTerminal> btSet = new HashSet<BluetoothTerminal>();
		for (PclUtilities.BluetoothCompanion bc : set) {
			btSet.add(new BluetoothTerminal(bc.getBluetoothDevice(), bc.isActivated()));
		}
		return btSet;
	}

	@Override
	public boolean activateTerminal(BluetoothDevice bd) {
		if (bd == null) {
			return false;
		}
		boolean needActivate = true;
		PclUtilities mPclUtil = new PclUtilities(this, PACKAGE_NAME, PAIRING_FILE);
		Set<PclUtilities.BluetoothCompanion> comps = mPclUtil.GetPairedCompanions();
		for (PclUtilities.BluetoothCompanion bc : comps) {
			if (bc.getBluetoothDevice().equals(bd)) {
				if (bc.isActivated()) {
					needActivate = false;
				}
			}
		}

		if (!needActivate) {
			return true;
		} else {
			int ret = mPclUtil.ActivateCompanion(bd.getAddress());

			if (IngCZService.pclConnectionCounter > 0) {
				stopPclService();
				startPclService();
			}

			return (ret == 0) ? true : false;
		}
	}

	//logic of getting terminal state
	public TerminalState getTerminalState() {
		TerminalState ret = TerminalState.UNAVAILABLE;

		if (isTerminalConnected()) {
			if (lastTrxUnknown) {
				ret = TerminalState.FAILURE;
			} else if (isTerminalUsed) {//we just wait for result
				ret = TerminalState.BUSY;
			} else {
				ret = TerminalState.AVAILABLE;
			}
		}
		//check if we can do anything with termcapab, for example download currencies
		if (ret == TerminalState.UNAVAILABLE) {
			General.needTermCapab = true;
		}

		IngCZService.PclLog.d(this, TAG, "getTerminalState " + ret.toString());
		return ret;
	}
	
	/**
	 * Recovery has priority over signature checking. The pending-signature answer comes from the
	 * sgn-check preference, not from currentTrxState, so it survives restarts.
	 */
	public ActionNeeded isActionNeeded() {
		if (lastTrxUnknown) {
			return ActionNeeded.ACTION_RLM;
		} else {
			Preferences pref = new Preferences(this);
			boolean sgnCheck = pref.getPrefBool("sgn-check", false); 
			if (sgnCheck) {
				return ActionNeeded.ACTION_VER_SGN;
			} else {
				return ActionNeeded.ACTION_NONE;
			}
		}
	}

	//if PCL is bound and serverstatus == 0x10 
	private boolean isTerminalConnected() {
		byte [] result = new byte [1];

		if (!mPCLBound || mPCLService == null) {
			return false;
		}

		mPCLService.serverStatus(result);
		return (result[0] == 0x10)? true: false;
	}

	/**
	 * Reference-counted like PCL, and only when enableHale is set. The first caller queues a
	 * connecting HaleConnect on the single-thread executor, and later callers only increment.
	 */
	public void haleStart() {
		IngCZService.PclLog.d(this, TAG, "hale start called");
		if (getResources().getBoolean(R.bool.enableHale)) {
			if (haleConnectionCounter == 0) {
				HaleConnect connect = new HaleConnect(true);
				executor.execute(connect);
			}
			haleConnectionCounter++;
		}

	}

	/**
	 * The caller that brings the counter to 0 queues a disconnect. Because the executor has one
	 * thread, connects and disconnects run in the order they were requested.
	 */
	public void haleStop(){
		IngCZService.PclLog.d(this, TAG, "hale stop call");
		if (getResources().getBoolean(R.bool.enableHale)) {
			haleConnectionCounter--;
			if (haleConnectionCounter == 0) {
				HaleConnect connect = new HaleConnect(false);
				executor.execute(connect);
			}
		}
	}

	/**
	 * Sends each string as its own PrintJob, and only when both the printer and its handler exist.
	 * It returns true whenever enableHale is set, whether or not anything was printed.
	 */
	public boolean halePrint(List<String> list) {
		if (getResources().getBoolean(R.bool.enableHale)) {
			if (taxiPrinterHandler != null && taxiPrinter != null) {
				PclLog.i(this, "Print", "Printing Receipt" );
				
				for (String s : list) {
					PrintJob job = new PrintJob();
					job.printString(s);
					taxiPrinterHandler.print(job);
				}
			}
			return true;
		}
		
		return false;
	}

	/**
	 * Queues a new connect while the devices are in use. HaleConnect disconnects first and reads
	 * General.selectedTaximeter and selectedTpd again, so changed selections are applied.
	 */
	public void haleCheckChanges() {
		IngCZService.PclLog.i(this, TAG, "hale check change call"); 
		if (haleConnectionCounter > 0) {
			HaleConnect connect = new HaleConnect(true);  
			executor.execute(connect);
		}
	}

	/**
	 * Only the first call with a selected printer creates the Bluetooth manager and the client
	 * thread that connects. The counter is incremented even when no printer is selected, so
	 * printerStop must still be called once per printerStart.
	 */
	public void printerStart() {
        if (printerConnectionCounter == 0 && General.selectedTpd != null) {
            btMan = new BluetoothManager();
            btMan.setServerAddress(General.selectedTpd.getAddress());
    		PclLog.d(this, TAG,"printerStart");
            clientThread = new PrinterClientThread();
            clientThread.start();
        }
        printerConnectionCounter++;
		
	}

	/**
	 * When the last user stops, the client thread is interrupted first, which ends its wait loop
	 * before the socket is closed, and then the manager is shut down. An exception in any step is
	 * logged and leaves the remaining fields as they were.
	 */
	public void printerStop() {
		printerConnectionCounter--;
		if (printerConnectionCounter == 0) {
	        try {
				if (clientThread != null) {
					clientThread.interrupt();
					clientThread = null;
				}
				if (btSock != null) {
					btSock.close();
					btSock = null;
				}
				if (btMan != null) {
					btMan.shutdownClient();
					btMan = null;
				}
			} catch (Exception e) {
                PclLog.e(this, "Printer", "stop failed", e);
			}
		}
	}

	/**
	 * Needs both a manager and a connected socket, and otherwise does nothing. It sends a fixed
	 * leading byte sequence, then each line encoded in Cp1250 and followed by a 0A byte, then a
	 * fixed trailing sequence. A failure on one line is logged and the next line is still sent.
	 * The return value is always true.
	 */
	public boolean printerPrint(List<String> list) {
		if ((btMan != null) && (btSock != null)) {
            PclLog.i(this, "Print", "Printing Receipt");
			
            try {
            	btMan.SendData("1B 74 48 1C 2E");
            }
            catch (IOException e) {
                    e.printStackTrace();
            }  

            for (String s : list) {
	            byte[] byteLine = null;
	            try {
	                    byteLine = s.getBytes("Cp1250");
	            } catch (UnsupportedEncodingException e1) {
	                    e1.printStackTrace();
	            }
	            // SendData takes text of space-separated hex bytes, the same form as the fixed
	            // sequences, so each encoded line is turned into that text before " 0A" is
	            // appended.
	            String pom = Util.byte2HexStr(byteLine);
	            pom += " 0A";
	            PclLog.d(this, TAG, pom);
	            try {
	            	btMan.SendData(pom);
	            }
	            catch (Exception e) {
	            	PclLog.e(this, "Printer", "stop failed", e);
	            }
	        }
	
	        try {
	        	btMan.SendData("1B 4A FF");
	        }
	        catch (Exception e) {
	        PclLog.e(this, "Printer", "stop failed", e);
	        }
        }
		
		return true;
	}

	/**
	 * Reports connected when the printer is ready or a socket exists. A state check that throws
	 * drops the socket. In those failure cases the client thread is notified, under its own
	 * monitor as wait and notify require, so that it reconnects.
	 */
	public boolean printerIsConnected() {
		if (btMan != null) {
			try {
				btMan.CheckState();
				if (btMan.IsPrinterReady() || (btSock != null)) {
					return true;
				}
			} catch (Exception e) {
				IngCZService.PclLog.i(this, TAG, "exception occurred", e); 
				btSock = null;
			}
			
			//wake client thread to reconnect when socket problem is there
			if (clientThread != null) {
				synchronized (clientThread) {
					clientThread.notify();
				}
			}
		}
		return false;
	}
	// ------------------- operations
	// ------------------------------------------------------

	@Override
	public void doClosure(UpdatableGUI update, StorableResult store) {
		//this is storing to DB all closures
		StoreCLSToDB internal = new StoreCLSToDB(store);

		// StoreCLSToDB wraps the caller's callback, so a closure that parses is stored in the
		// database before the caller receives the raw reply.
		doMessageOperation(update, internal, COMMAND_CLOSURE);
	}

	@Override
	public void doInitialization(UpdatableGUI update, StorableResult store) {
		doMessageOperation(update, store, COMMAND_INITIALIZATION);
	}

	@Override
	public void doTermCapab(UpdatableGUI update, StorableResult store) {
		// The capability command is the only message doMessageOperation also accepts while the
		// terminal is BUSY or in FAILURE.
		doMessageOperation(update, store, COMMAND_TERM_CAPAB);
	}

	public void doGetToken(UpdatableGUI update, StorableResult store) {
		// Sends COMMAND_GET_TOKEN through the same synchronous exchange as the other messages.
		doMessageOperation(update, store, COMMAND_GET_TOKEN);
	}

	//network operation with terminal 
	private void doMessageOperation(UpdatableGUI update, StorableResult store,
			String command) {
		// Runs synchronously on the calling thread: it checks state, sends, polls for the reply,
		// then calls the callback. The callback is also called when the state check rejects the
		// command, then with false and null.
		String msg = null;
		int[] byteSent = new int[1];
		int[] byteReceived = new int[1];
		boolean ret = false;

		TerminalState state = getTerminalState();
		// AVAILABLE allows every command; FAILURE and BUSY allow only the capability request.
		if (state == TerminalState.AVAILABLE
				|| ((state == TerminalState.FAILURE || state == TerminalState.BUSY)
						&& command.equals(COMMAND_TERM_CAPAB))) {
			if (update != null) {
				update.updateGUI(StateOfTask.SENDING);
			}

			byte[] message;
			// The command is encoded as ISO8859_2, with the platform default charset used if that
			// charset is not supported.
			try {
				// from String to Byte[], with change of characterSet
				message = command.getBytes("ISO8859_2");
			} catch (UnsupportedEncodingException e) {
				// if error try to char transformation
				message = command.getBytes();
			}

			// lock for message exchange
			
			if (state == TerminalState.AVAILABLE) {
				// Only a call that started in AVAILABLE takes and later releases the terminal
				// flag. A capability request during BUSY leaves the flag alone, because another
				// operation holds it.
				isTerminalUsed = true;
				sendTermStateChange();

			}
			// Messages still queued in PclService are discarded, so the loop below reads only what
			// arrives after this send.
			mPCLService.flushMessages();

			// send message to terminal
			ret = mPCLService.sendMessage(message, byteSent);
			if (ret) {
				if (update != null) {
					update.updateGUI(StateOfTask.RECEIVING);
				}
				// Replies longer than 1024 bytes cannot fit. byteReceived holds the length
				// actually received.
				message = new byte[1024];

				// loop for read
				do {
					// Polls every 100 ms until bytes arrive, a receive fails, the terminal becomes
					// unavailable, or the thread is interrupted. For example, a reply on the third
					// poll ends the loop after about 300 ms with ret true.
					if (getTerminalState() == TerminalState.UNAVAILABLE) {
						ret = false;
						break;
					}
					ret = false;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
					ret = mPCLService.receiveMessage(message, byteReceived);
				} while (ret && byteReceived[0] == 0);
			}

			// Releases the flag and broadcasts the state whether or not the exchange succeeded.
			if (state == TerminalState.AVAILABLE) {
				isTerminalUsed = false;
				sendTermStateChange();

			}

			// msg is built only for a successful exchange, so callbacks receive null text whenever
			// success is false.
			if (ret) {
				try {
					msg = new String(message, 0, byteReceived[0], "ISO8859_2");
				} catch (UnsupportedEncodingException e) {
					// if error try to char transformation
					msg = new String(message, 0, byteReceived[0]);
				}
			}
		}

		if (store != null) {
			store.storeResult(ret, msg);
		}
	}

	/**
	 * Class for storing closure to database
	 * 
	 */
	private class StoreCLSToDB implements StorableResult {

		/**
		 * The caller's callback, or null when the caller only wants the closure stored.
		 */
		private StorableResult store;

		public StoreCLSToDB(StorableResult store) {
			this.store = store;
		}

		@Override
		public void storeResult(boolean success, String result) {
			// A reply that does not parse as a Closure is not stored, but it is still passed on
			// unchanged to the wrapped callback.
			if (success && result != null) {
				Closure c = null;
				try {
					c = new Closure(result);
				} catch (Exception e) {
				}
				if (c != null) {
					DatabaseHelper dbHelp = OpenHelperManager.getHelper(
							IngCZService.this, DatabaseHelper.class);
					RuntimeExceptionDao<Closure, Integer> clsRuntimeDao = dbHelp
							.getClsRuntimeDao();
					clsRuntimeDao.create(c);
					OpenHelperManager.releaseHelper();
				}
			}
			if (store != null) {
				store.storeResult(success, result);
			}
		}

	}

	//operations for sell, refund, reversal and copy rcpt selection
	@Override
	public void doSellTrx(String amount, String extraamount, String varSymbol, 
			StorableTRXResult store, String curCode) {
		// extraamount is not sent to the terminal. doTrxOperation passes it only to the
		// Transaction built from an approved reply.
		TransactionIn transIn = new TransactionIn();

		transIn.setAmount(amount);
		transIn.setCurrencyCode(curCode);
		transIn.setOperation(OPER_SELL);

		doTrxOperation(transIn, store, null, varSymbol, false, extraamount);
	}

	@Override
	public void doRLMTrx(StorableTRXResult store) {
		// Recovery sends only the operation code, without amount or currency. doTrxOperation
		// accepts it only in the FAILURE state.
		TransactionIn transIn = new TransactionIn();
		transIn.setOperation(OPER_DUPLICATA);
		doTrxOperation(transIn, store, null, null,false, null);
	}

	@Override
	public void doReversalTrx(String amount, String varSymbol,
			StorableTRXResult store, Transaction parentTrx, boolean isSgnCheckFail, String curCode) {
		// isSgnCheckFail becomes hasLock, which alone lets a reversal run while the terminal is
		// BUSY holding a pending signature.
		TransactionIn transIn = new TransactionIn();

		transIn.setAmount(amount);
		transIn.setCurrencyCode(curCode);
		transIn.setOperation(OPER_REVERSAL);

		doTrxOperation(transIn, store, parentTrx, varSymbol, isSgnCheckFail, null);
	}

	@Override
	public void doRefundTrx(String amount, String varSymbol,
			StorableTRXResult store, String curCode) {
		// A refund does not advance the trx-counter. doTrxOperation gives it the id of the latest
		// sell.
		TransactionIn transIn = new TransactionIn();

		transIn.setAmount(amount);
		transIn.setCurrencyCode(curCode);
		transIn.setOperation(OPER_REFUND);

		doTrxOperation(transIn, store, null, varSymbol, false, null);
	}
	
	//changes UI state for sell only, after sgn check
	public void unlockTerminal() {
		if (isTerminalUsed) {
			isTerminalUsed = false;
			sendTermStateChange();
		}
	}
	//changes state for sell only, after sgn check OK
	public void endSgnProccessing() {
		if (currentTrxState == TRX_STATE_SGN_CHECK) {
			currentTrxState = TRX_STATE_ENDED;
		}
	}
	//most important method for transaction operations
	private void doTrxOperation(TransactionIn transIn,
			StorableTRXResult store, Transaction parentTrx, String variableIn, boolean hasLock, String extraamount) {
		// Gates the operation on terminal state, assigns a serial id, marks the terminal used and
		// runs the blocking PclService transaction. It records whether the outcome is known,
		// parses and stores an approved reply, and sets the busy flag and currentTrxState for the
		// result. Finally it reports through the callback, which is called even when the gate
		// rejected the operation, with TRA_NOT_STARTED and no transaction.
		Transaction trx = null;
		boolean newlyPersisted = false;

		String operation = transIn.getOperation();
		byte[] inBuffer;
		// With a variable symbol the input buffer carries it as "INVOICENUM=<symbol>|"; otherwise
		// a fixed short byte string is sent.
		if (variableIn != null && !variableIn.equals("")) {
			IngCZService.PclLog.d(this, TAG, "invoice number will be " + variableIn);
			inBuffer = new String("INVOICENUM=" + variableIn + "|").getBytes();
		} else {
			inBuffer = new String("ahoj").getBytes();
		}

		byte[] outBuffer = new byte[1024];
		long[] outBufferSize = new long[1];
		// The capacity is passed in, and on return outBufferSize[0] is read as the length of the
		// reply.
		outBufferSize[0] = outBuffer.length;
		TransactionOut transOut = new TransactionOut();

		TransactionResult result = TransactionResult.TRA_NOT_STARTED;

		Preferences pref = new Preferences(this);
		IngCZService.PclLog.i(this, "STATE","doTrxOperation State:"+getTerminalState().toString()+
				" termUsed:"+isTerminalUsed );
		// Three cases are accepted: any operation except recovery when AVAILABLE, recovery when
		// FAILURE and the terminal is not in use, and a reversal when BUSY with hasLock set.
		if ((getTerminalState().equals(TerminalState.AVAILABLE) && !operation
				.equalsIgnoreCase(OPER_DUPLICATA))
				|| (getTerminalState().equals(TerminalState.FAILURE) && operation
						.equalsIgnoreCase(OPER_DUPLICATA) && !isTerminalUsed)
				|| (getTerminalState().equals(TerminalState.BUSY)
						&& operation.equalsIgnoreCase(OPER_REVERSAL)&& hasLock)) {
			// A sell uses the stored counter as its serial id and saves counter + 1. Every other
			// operation uses counter - 1, the id of the latest sell. Example: after sell 57 the
			// counter reads 58, so a following reversal or recovery uses 57.
			int counter = pref.getPrefInt("trx-counter",
					Preferences.PREF_DEF_TRX_COUNTER);
			IngCZService.PclLog.d(this, TAG,"Service doTrxOperation - counter " + counter);

			IngCZService.PclLog.w(this, TAG,"serial id for trx will be: " + counter);
			if (operation.equalsIgnoreCase(OPER_SELL)) {
				// store incremented trxID if sell operation
				pref.setPrefInt("trx-counter", counter + 1);
				IngCZService.PclLog.w(this, TAG,"serial id incremented, sell");
				currentTrxState = TRX_STATE_STARTED;
			} else {
				//in other cases we roll back
				--counter;
			}

			//flag for trx pending on terminal
			isTerminalUsed = true;
			// The busy flag is set and broadcast before the blocking call, so status queries
			// during the transaction report BUSY.
			sendTermStateChange();

			// A failed call leaves the outcome unknown and puts the terminal in FAILURE until
			// recovery. A C3 error of "0000" counts as approved, and any other code as declined.
			if (!mPCLService.doTransactionEx(transIn, transOut, 0, inBuffer, inBuffer.length,
					outBuffer, outBufferSize)) {
				result = TransactionResult.TRA_CON_FAILURE;
				lastTrxUnknown = true;
			} else if (transOut.getC3Error().equals("0000")) {
				result = TransactionResult.TRA_APPROVED;
				lastTrxUnknown = false;
			} else {
				result = TransactionResult.TRA_DECLINED;
				lastTrxUnknown = false;
			}
			
			// Saving the flag lets onCreate restore the FAILURE state after a restart.
			pref.setPrefBool("trx-last",
					lastTrxUnknown);

			// sell and RLM have been finished on the terminal
			if ((operation.equalsIgnoreCase(OPER_SELL) ||
					operation.equalsIgnoreCase(OPER_DUPLICATA)) && 
					result != TransactionResult.TRA_CON_FAILURE) {
				// Set only when the terminal answered. A connection failure leaves a sell at
				// STARTED, which stateOfTrx reports as INPROGRESS.
				currentTrxState = TRX_STATE_FINISHED_ON_TM;
			}
			if (result == TransactionResult.TRA_APPROVED) {
				// decipher output buffer
				String dataOut;
				try {
					// The reply is decoded as ISO8859-2 using the length returned by
					// doTransactionEx.
					dataOut = new String(outBuffer, 0, (int) (outBufferSize[0]),
							"ISO8859-2");
				} catch (UnsupportedEncodingException e) {
					dataOut = new String(outBuffer, 0, (int) (outBufferSize[0]));
				}
				// create Transaction object
				if (!dataOut.equalsIgnoreCase("")) {
					// An empty reply, or one that throws BadInputException, leaves trx null. The
					// terminal is then released below, and the callback receives no transaction.
					try {
						trx = new Transaction(dataOut, counter, extraamount);
					} catch (BadInputException e) {
					}
				}

				if (trx != null) {// store transaction into DB
					// set same serial ID for reversal- we keep only reversal!!!
					if (operation.equals(OPER_DUPLICATA)) {
						// Recovery stores the transaction only if it is not in the database
						// already. A recovered reversal takes over its parent's serial id and
						// replaces the parent record, so one id keeps only the reversal.
						if (!trx.isSameTrxInDB(this)) {
							if (trx.getTrxType() == TransactionType.REVERSAL) {
								Transaction parent = trx
										.findParentTrx(this);
								if (parent != null) {
									RuntimeExceptionDao<Transaction, Integer> trxRuntimeDao = OpenHelperManager
											.getHelper(this,
													DatabaseHelper.class)
													.getTrxRuntimeDao();
									IngCZService.PclLog.w(this, TAG,"serial id for trx will be from parent: "
											+ parent.getSerialId());
									trx.setSerialId(parent.getSerialId());
									trxRuntimeDao.delete(parent);
									OpenHelperManager.releaseHelper();
								}
							}
							// Only recovery that actually stored a new record reports
							// newlyPersisted as true; every other path passes false.
							newlyPersisted = true;
							RuntimeExceptionDao<Transaction, Integer> trxRuntimeDao = OpenHelperManager
									.getHelper(this, DatabaseHelper.class)
									.getTrxRuntimeDao();
							trxRuntimeDao.create(trx);
							OpenHelperManager.releaseHelper();
						}
					} else {
						// set same serial ID for reversal
						if (trx.getTrxType() == TransactionType.REVERSAL
								&& parentTrx != null
								&& parentTrx.isSameTrxInDB(this)) {

							// A reversal of a stored sell takes the sell's serial id and deletes
							// the sell. stateOfTrx then reports CANCELLED for that id.
							IngCZService.PclLog.d(this, TAG,"serial id for trx will be from parent: "
									+ parentTrx.getSerialId());
							trx.setSerialId(parentTrx.getSerialId());
							// and delete old sell trx
							RuntimeExceptionDao<Transaction, Integer> trxRuntimeDao = OpenHelperManager
									.getHelper(this, DatabaseHelper.class)
									.getTrxRuntimeDao();
							trxRuntimeDao.delete(parentTrx);
							OpenHelperManager.releaseHelper();
						}
						// Every approved, parsed transaction of a non-recovery operation is
						// inserted, including one that just replaced its parent.
						RuntimeExceptionDao<Transaction, Integer> trxRuntimeDao = OpenHelperManager
								.getHelper(this, DatabaseHelper.class)
								.getTrxRuntimeDao();
						trxRuntimeDao.create(trx);
						OpenHelperManager.releaseHelper();

					}

					// The terminal stays BUSY only when a signature is required and the
					// transaction is new; verifySgn or the reversal path later releases it.
					// Recovery that found an already stored transaction, or a transaction without
					// signature, frees it at once.
					if ((operation.equals(OPER_DUPLICATA) && !newlyPersisted) ||
							!trx.isSgnRequired()) {
						isTerminalUsed = false;
						sendTermStateChange();
					} else {
						isTerminalUsed = true;
						sendTermStateChange();
					}
				} else {
					isTerminalUsed = false;
					sendTermStateChange();
				}
			} else { // not approved
				isTerminalUsed = false;
				sendTermStateChange();
			}
		}
		// currentTrxState start with TRX_STATE_STARTED and end with TRX_STATE_ENDED 
		if ((operation.equalsIgnoreCase(OPER_SELL) ||
				operation.equalsIgnoreCase(OPER_DUPLICATA)) && 
				(result == TransactionResult.TRA_APPROVED || 
				result == TransactionResult.TRA_DECLINED)) {
			// For a sell or recovery that the terminal answered, an approved transaction needing a
			// signature waits in SGN_CHECK, and every other answer ends the state.
			if (trx != null && result == TransactionResult.TRA_APPROVED && 
					trx.isSgnRequired()) {
				currentTrxState = TRX_STATE_SGN_CHECK;
			} else {
				currentTrxState = TRX_STATE_ENDED;
			}
		}
		if (operation.equalsIgnoreCase(OPER_REVERSAL) && 
				(result == TransactionResult.TRA_APPROVED || 
				result == TransactionResult.TRA_DECLINED)) {
			// An answered reversal always ends the state, which also closes a rejected signature
			// check.
			currentTrxState = TRX_STATE_ENDED;
		}
		//inform via callback
		if (store != null) {
			// The callback receives the result, the parsed transaction or null, and whether
			// recovery stored a new record.
			store.storeTRXResult(result, trx, newlyPersisted);
		}
	}

	/**
	 * Lets in-process clients reach the service interface directly when the AIDL binder is not
	 * exported.
	 */
	public class IngLocalBinder extends Binder {

		/**
		 * Package-private, so only classes in this package can obtain the service through the
		 * local binder.
		 */
		IIngCZService getService() {
			return IngCZService.this;
		}
	}

	/**
	 * Each AIDL method logs its call and delegates to the service. Calls run on binder threads, so
	 * operations that talk to the terminal synchronously block the client until they finish.
	 */
	public class IngRemoteBinder extends IIngCZRemote.Stub {

		@Override
		public int login(String packagename, String pass)
				throws RemoteException {
			IngCZService.PclLog.i(IngCZService.this, TAG, "function:login "
					+ packagename);
			// The password is forwarded unchanged to registerRemote.
			return IngCZService.this.registerRemote(packagename, pass);
		}

		@Override
		public int status(String packagename) throws RemoteException {
			IngCZService.PclLog.i(IngCZService.this, TAG, "function:status "
					+ packagename);
			return IngCZService.this.getStatus(packagename);
		}

		@Override
		public int logout(String packagename) throws RemoteException {
			IngCZService.PclLog.i(IngCZService.this, TAG, "function:logout "
					+ packagename);
			return IngCZService.this.unregisterRemote(packagename);
		}

		@Override
		public int pay(String packagename, String amount, String currency)
				throws RemoteException {
			// pay is payInvoice without a variable symbol, so the symbol checks are skipped.
			int ret = IngCZService.this.doRemotePaymentInTask(packagename,
					amount, currency, null);
			IngCZService.PclLog.i(IngCZService.this, TAG, "function:pay "
					+ packagename + " " + amount + " " + currency + " - ret:"
					+ ret);
			return ret;
		}

		@Override
		public int payInvoice(String packagename, String amount,
				String currency, String varSymbol) throws RemoteException {
			int ret = IngCZService.this.doRemotePaymentInTask(packagename,
					amount, currency, varSymbol);
			IngCZService.PclLog.i(IngCZService.this, TAG,
					"function:payInvoice " + packagename + " " + amount + " "
							+ currency + " " + varSymbol + " - ret:" + ret);
			return ret;
		}

		@Override
		public int verifySgn(String packagename, int id, boolean verified)
				throws RemoteException {
			// Returns 0 after accepting either verdict; the reversal after a rejection completes
			// later in its task.
			int ret = IngCZService.this.doRemoteSignatureVerifyResult(
					packagename, id, verified);
			IngCZService.PclLog.i(IngCZService.this, TAG, "function:verifySgn "
					+ packagename + " " + id + " " + verified);
			return ret;
		}

		@Override
		public String payState(String packagename, int id)
				throws RemoteException {
			IngCZService.PclLog.i(IngCZService.this, TAG, "function:payState "
					+ packagename + " " + id);
			return IngCZService.this.stateOfTrx(packagename, id);
		}

		@Override
		public String duplicatePrint(String packagename, int id)
				throws RemoteException {
			IngCZService.PclLog.i(IngCZService.this, TAG,
					"function:duplicatePrint " + packagename + " " + id);
			return IngCZService.this.printDuplicata(packagename, id);
		}

		@Override
		public int callRLM(String packagename) throws RemoteException {
			IngCZService.PclLog.i(IngCZService.this, TAG, "function:callRLM "
					+ packagename);
			// Returns as soon as the recovery task has been started, or with an error code when
			// the state does not allow recovery.
			return IngCZService.this.doRemoteRLM(packagename);
		}

		/**
		 * Not part of the AIDL interface. It is reachable only by code holding this binder object
		 * in the same process.
		 */
		public IIngCZService getService() {
			return IngCZService.this;
		}

		@Override
		public int setPrinterSettings(String packagename, int charsPerRow,
				String endOfLine) throws RemoteException {
			IngCZService.PclLog.i(IngCZService.this, TAG, "function:setPrinterSettings "
					+ packagename + " chars:" + charsPerRow);
			return IngCZService.this.setPrinterOptions(packagename,
					charsPerRow, endOfLine);
		}

		@Override
		public String getToken(String packagename) throws RemoteException {
			IngCZService.PclLog.i(IngCZService.this, TAG, "function:getToken "
					+ packagename);
			return IngCZService.this.doRemoteMessageToken(packagename);
		}

		@Override
		public String getSupportedCurrencies(String packagename) throws RemoteException {
			IngCZService.PclLog.i(IngCZService.this, TAG, "function:getSupportedCurrencies "
					+ packagename);
			return IngCZService.this.getSupportedCurrencies(packagename);
		}

		@Override
		public String doClosure(String packagename) throws RemoteException {
			IngCZService.PclLog.i(IngCZService.this, TAG, "function:doClosure "
					+ packagename);
			return IngCZService.this.doRemoteClosure(packagename);
		}

		@Override
		public int startTermInit(String packagename) throws RemoteException {
			IngCZService.PclLog.i(IngCZService.this, TAG, "function:startTermInit "
					+ packagename);
			return IngCZService.this.doRemoteRSM(packagename);
		}
	}

	//MISC objects and methods-------------
	public static class PclLog {
		
		// Logs to console and to two files of limited size in the
		// external files directory.
		
		private static String getDateTimeStamp() {
			// Month, day and time with milliseconds. The date format is created on every call, so
			// concurrent loggers do not share one SimpleDateFormat.
			Date date = Calendar.getInstance().getTime();
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS"); 
			return dateFormat.format(date);
		}

		/**
		 * Maps android.util.Log levels to the three-letter prefixes in the file; VERBOSE and
		 * unknown levels become VRB.
		 */
		private static String getLevel(int level) {
			String prefix;

			switch (level) {
			case Log.DEBUG:
				prefix = "DBG";
				break;

			case Log.INFO:
				prefix = "INF";
				break;

			case Log.WARN:
				prefix = "WRN";
				break;

			case Log.ERROR:
				prefix = "ERR";
				break;

			default:
				prefix = "VRB";
				break;
			}

			return prefix;
		}

		// write to file
		private static void logToFile(Context context, int level, String tag,
				String message) {
			// Without a Context there is no files directory, so such messages go only to logcat.
			if (context == null) return;
			synchronized (IngCZService.mFileLock) {
				try {
					// Both log files live in the app's external files directory and are created
					// empty on first use.
					File file = new File(
							context.getExternalFilesDir(null), "IngCZLog.txt");
					if (!file.exists()) {
						file.createNewFile();
					}
					
					File file0 = new File(
							context.getExternalFilesDir(null), "IngCZLog0.txt");
					if (!file0.exists()) {
						file0.createNewFile();
					}

					BufferedWriter out = new BufferedWriter(new FileWriter(
							file, true));
					// Each line holds the timestamp, level, tag and message separated by spaces
					// and ends with CRLF.
					out.write(String.format("%1s %2s %3s %4s\r\n",
							getDateTimeStamp(),
							getLevel(level), tag, message));
					out.close();

					// Above 1,048,576 bytes (1 MiB) the backup file is truncated, the current log
					// is copied into it, and the current log is truncated. Example: an append that
					// brings IngCZLog.txt to 1,048,600 bytes moves those bytes into IngCZLog0.txt
					// and starts IngCZLog.txt empty, so at most about two files of that size are
					// kept.
					if (file.length() > 1048576) {
						PrintWriter writer= new PrintWriter(
								context.getExternalFilesDir(null)+ "/IngCZLog0.txt");
						writer.close();
						
						copyFile(file, file0);
						writer = new PrintWriter(
								context.getExternalFilesDir(null)+ "/IngCZLog.txt");
						writer.close();
					}
				} catch (IOException e2) {
					// A failed file write falls back to logcat with the message and does not
					// propagate.
					Log.e(tag, "Unable to log exception to file: " + tag + " "
							+ message);
					e2.printStackTrace();
				}
			}
		}
		
		/**
		 * Copies the whole source in one transferFrom; opening the FileOutputStream truncates the
		 * destination first. Both channels are closed in finally, even when the copy throws.
		 */
		private static void copyFile(File src, File dst) throws IOException {
			if (!dst.exists()) {
				dst.createNewFile();
			}
			FileChannel inChannel = null;
			FileChannel outChannel = null;

			try {
				inChannel = new FileInputStream(src).getChannel();
				outChannel = new FileOutputStream(dst).getChannel();
				outChannel.transferFrom(inChannel, 0, inChannel.size());
			} finally {
				if (inChannel != null)
					inChannel.close();
				if (outChannel != null)
					outChannel.close();
			}
		}

		// A message without arguments is logged as it is, so a '%' in it is not read as a format.
		private static String format(String message, Object... args) {
			// Example: format("%d ok", 3) gives "3 ok", while format("100% done") is returned
			// unchanged.
			return args.length == 0 ? message : String.format(message, args);
		}

		/**
		 * v, d, i, w and e share one pattern: when logging is enabled, the message is formatted
		 * and written to logcat and to the file at the matching level.
		 */
		public static void v(Context context, String tag, String message,
				Object... args) {
			if (mLogEnabled) {
				Log.v(tag, format(message, args));
				PclLog.logToFile(context, Log.VERBOSE, tag,
						format(message, args));
			}
		}

		public static void d(Context context, String tag, String message,
				Object... args) {
			if (mLogEnabled) {
				Log.d(tag, format(message, args));
				PclLog.logToFile(context, Log.DEBUG, tag,
						format(message, args));
			}
		}

		public static void i(Context context, String tag, String message,
				Object... args) {
			if (mLogEnabled) {
				Log.i(tag, format(message, args));
				PclLog.logToFile(context, Log.INFO, tag,
						format(message, args));
			}
		}

		public static void w(Context context, String tag, String message,
				Object... args) {
			if (mLogEnabled) {
				Log.w(tag, format(message, args));
				PclLog.logToFile(context, Log.WARN, tag,
						format(message, args));
			}
		}

		public static void e(Context context, String tag, String message,
				Object... args) {
			if (mLogEnabled) {
				Log.e(tag, format(message, args));
				PclLog.logToFile(context, Log.ERROR, tag,
						format(message, args));
			}
		}

		/**
		 * Decodes the bytes with the platform default charset and routes them to the matching
		 * level method, with unknown levels going to verbose.
		 */
		public static void logMessage(Context context, int level, String tag,
				byte[] data) {
			switch (level) {
			case Log.DEBUG:
				PclLog.d(context, tag, new String(data));
				break;

			case Log.INFO:
				PclLog.i(context, tag, new String(data));
				break;

			case Log.WARN:
				PclLog.w(context, tag, new String(data));
				break;

			case Log.ERROR:
				PclLog.e(context, tag, new String(data));
				break;

			default:
				PclLog.v(context, tag, new String(data));
				break;
			}
		}
	}
	
	/**
	 * Single thread, so HaleConnect tasks never overlap and run in the order haleStart, haleStop
	 * and haleCheckChanges submit them.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	/**
	 * Device objects and handlers are written by HaleConnect on the executor thread and read by
	 * halePrint on the caller's thread.
	 */
	private TaximeterReader taxiReader = null; 
	private HALETPD taxiPrinter = null; 
	private TaxiPrinterHandler taxiPrinterHandler = null; 
	private TaxiReaderHandler taxiReaderHandler = null;
	/**
	 * connectHale waits on these monitors after attaching each handler. The handler is given the
	 * same object, so it can release the wait.
	 */
	private Object taxiReaderPause = null;
	private Object taxiPrinterPause = null;
	
	private BluetoothManager btMan = null;
	/**
	 * Volatile because the client thread assigns it, while print, state and stop calls on other
	 * threads read and clear it.
	 */
	private volatile BluetoothSocket btSock = null;
	/**
	 * Created by printerStart and interrupted and dropped by printerStop.
	 */
	private PrinterClientThread clientThread = null;

	/**
	 * Connects whenever the socket is null and then waits on its own monitor. printerIsConnected
	 * notifies it to retry after a socket problem, and an interrupt from printerStop ends the
	 * loop. A failed ConnectServer leaves btSock null until the next wake-up.
	 */
	private class PrinterClientThread extends Thread {
		@Override
		public void run() {
			try {
				while (true) 
				{
					if (btSock == null) 
					{
						PclLog.d(IngCZService.this, TAG, "ConnectServer");
				        try {
							btSock = btMan.ConnectServer();
						} catch (IOException e) {
							e.printStackTrace();
						}  
						PclLog.d(IngCZService.this, TAG, "ConnectServerEnd");
					}
					synchronized (this) {
						this.wait();
					}
				}
			} 
			catch (InterruptedException e) {}
		}
	}

	
	/**
	 * Queued as a Runnable: the executor calls run on its own thread, and this Thread is never
	 * started by itself. connect selects a reconnect or just a disconnect.
	 */
	private class HaleConnect extends Thread {
		private boolean connect;
		
		public HaleConnect(boolean connect) { 
			this.connect = connect;
		}
		/**
		 * Detaches the listeners, closes the reader handler and disconnects whatever is connected.
		 * It then clears all device fields and monitors, so it can run before a connect or after a
		 * failed one.
		 */
		private void disconnectHale() {
			PclLog.d(IngCZService.this, TAG, "hale disconnect part");
			if (taxiReader != null) {
				if (taxiReaderHandler != null) {
					taxiReader.removeListener(taxiReaderHandler);
					taxiReaderHandler.close();
					taxiReaderHandler = null;
				}
				if (taxiReader.isConnected()) {
					taxiReader.disconnect();
				}
				taxiReader = null;
			}
			if (taxiPrinter != null) {
				if (taxiPrinterHandler != null) {
					taxiPrinter.removeListener(taxiPrinterHandler);
					taxiPrinterHandler = null;
				}
				if (taxiPrinter.isConnected()) {
					taxiPrinter.disconnect();
				}
				taxiPrinter = null;
			}
			taxiReaderPause = null;
			taxiPrinterPause = null;
		}
		/**
		 * Connects the selected taximeter and then the selected printer. After each connection it
		 * waits on its monitor until the handler releases it. A failure to open a device or an
		 * interrupt returns false, and run then cleans up. After a one-second pause, power
		 * settings that are Low or Unknown are raised to Middle.
		 */
		private boolean connectHale() {
			PclLog.d(IngCZService.this, TAG, "hale connect part");
			boolean pause = false;
			taxiReaderPause = new Object();
			taxiPrinterPause = new Object();

			if (General.selectedTaximeter != null) {
				pause = true;
				try {
					taxiReader = new TaximeterReader(General.selectedTaximeter, IngCZService.this, TaximeterReader.BT_Module.ROVING);
				} catch (IOException e) {
					taxiReader = null;
					return false;
				}
				taxiReaderHandler = new TaxiReaderHandler(taxiReaderPause, IngCZService.this);
				taxiReader.addListener(taxiReaderHandler);
			}
			if (pause) {
				synchronized (taxiReaderPause) {
					PclLog.i(IngCZService.this, "General", "taxiReaderPause start");
					try {
						// Waits without a timeout. If the handler never notifies, this executor
						// thread stays blocked, and later queued HaleConnect tasks wait behind it.
						taxiReaderPause.wait();
					} catch (InterruptedException e) {
						return false;
					}
				}
			}

			pause = false;
			if (General.selectedTpd != null) {
				pause = true;
				try {
					taxiPrinter = new HALETPD(General.selectedTpd, IngCZService.this);
				} catch (IOException e) {
					taxiPrinter = null;
					return false;
				}
				taxiPrinterHandler = new TaxiPrinterHandler(taxiPrinterPause, taxiPrinter);
				taxiPrinter.addListener(taxiPrinterHandler);
			}

			if (pause) {
				synchronized (taxiPrinterPause) {
					try {
						taxiPrinterPause.wait();
					} catch (InterruptedException e) {
						return false;
					}
				}
			}

			try {
				// An interrupt during this pause is ignored and the power settings are still
				// adjusted.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}

			if (taxiReader != null) {
				if (taxiReader.getBtPowerSettings() == PowerSettings.Low || taxiReader.getBtPowerSettings() == PowerSettings.Unknown) {
					taxiReader.setBtPowerSettings(PowerSettings.Middle);
				}
			}

			if (taxiPrinter != null) {
				if (taxiPrinter.getBtPowerSettings() == PowerSettings.Low || taxiPrinter.getBtPowerSettings() == PowerSettings.Unknown) {
					taxiPrinter.setBtPowerSettings(PowerSettings.Middle);
				}
			}
			return true;
		}
		/**
		 * Always disconnects first, so a connect request also drops connections made earlier, and
		 * a failed connect is followed by a second cleanup.
		 */
		public void run() {
			if (!getResources().getBoolean(R.bool.enableHale)) {
				PclLog.i(IngCZService.this, TAG, "hale connect called in not HALE mode"); 
			}
			else {
				disconnectHale();
				if (connect) {
					boolean success = connectHale();
					if (!success) {
						disconnectHale();
					}
				}
			}
		}
	}
	//prepare struct for result
	private class RemTokenRes implements StorableResult {

		/**
		 * Read by doRemoteMessageToken right after the synchronous doGetToken returns, so no
		 * synchronization is involved.
		 */
		protected boolean success = false;
		protected String result = null;

		@Override
		public void storeResult(boolean success, String result) {

			this.success = success;
			this.result = result;
		}

	}
}
