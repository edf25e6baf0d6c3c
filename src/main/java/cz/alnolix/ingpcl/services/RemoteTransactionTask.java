/*
 * Runs one payment request for a calling app off the main thread and reports the outcome back to
 * that app by broadcasts. The constructor used fixes the kind of request: a sale, a reversal of an
 * earlier sale, or a duplicate of the last one. doInBackground marks the preference "trx-started",
 * optionally fetches terminal capabilities, resolves the currency code and calls the matching
 * IngCZService method with this task as the StorableTRXResult callback. That callback fills result
 * and resultTrx, which onPostExecute then reads on the main thread to choose receipts, a signature
 * check or a TRANSACTION_END broadcast, each addressed to the caller's package.
 */
package cz.alnolix.ingpcl.services;

import android.content.Intent;
import android.os.AsyncTask;

import cz.alnolix.ingpcl.db.Transaction;
import cz.alnolix.ingpcl.taxi.General;
import cz.alnolix.ingpcl.utils.MyUtils;
import cz.alnolix.ingpcl.utils.Preferences;

import java.util.List;

public class RemoteTransactionTask extends AsyncTask<Void, Void, Void> implements StorableTRXResult {
	
	private static final String TAG = "IngCZService_0.9";
	
	private IngCZService mService;
	
	/**
	 * Sale being reversed; only the reversal constructor gives it a value, and it is null for the
	 * other two kinds of request.
	 */
	private Transaction origSellTrx;
	/**
	 * Fixed by the constructor used: SELL, REVERSAL or DUPLICATA. No constructor sets REFUND or
	 * NONE, and onPostExecute does nothing for them.
	 */
	private TransactionType type;
	
	private String amount;
	/**
	 * Holds the text constructor argument; doInBackground looks it up with
	 * MyUtils.locateCurrencyCode.
	 */
	private String curName;
	/**
	 * Resolved in doInBackground for sales and reversals; a null lookup declines the request
	 * without calling the service.
	 */
	private String curCode;
	private String varSymbol;
	
	/**
	 * Starts as TRA_NOT_STARTED and keeps that value unless storeTRXResult or an early decline
	 * overwrites it.
	 */
	private TransactionResult result;
	private Transaction resultTrx;
	
	/**
	 * Describes the caller: pkgName targets every broadcast, while chars and eol are passed to
	 * toAsciiString to shape the receipt text.
	 */
	private IngCZService.PkgInfo info;
	
	/**
	 * Sale request; amount and varSymbol are handed to doSellTrx unchanged.
	 */
	public RemoteTransactionTask(IngCZService global, String amount, String text, String varSymbol, IngCZService.PkgInfo caller) {
		
		mService = global;
		this.amount = amount;
		this.curName = text;
		this.varSymbol = varSymbol;
		this.info = caller;
		
		type = TransactionType.SELL;
		origSellTrx = null;
		resultTrx = null;
		result = TransactionResult.TRA_NOT_STARTED;
	}
	
	/**
	 * Reversal request; the amount comes from trx itself, so the amount field stays null.
	 */
	public RemoteTransactionTask(IngCZService global, IngCZService.PkgInfo caller, Transaction trx) {
		
		mService = global;
		info = caller;
		origSellTrx = trx;
		
		type = TransactionType.REVERSAL;
		resultTrx = null;
		result = TransactionResult.TRA_NOT_STARTED;
	}
	
	/**
	 * Duplicate request with no amount; the transaction it reports is looked up from the counter
	 * after the run.
	 */
	public RemoteTransactionTask(IngCZService global, IngCZService.PkgInfo caller) {
		
		mService = global;
		info = caller;
		
		type = TransactionType.DUPLICATA;
		resultTrx = null;
		result = TransactionResult.TRA_NOT_STARTED;
	}
	
	@Override
	protected Void doInBackground(Void... params) {

		// The flag is cleared on each of the three return paths below.
		Preferences pref = new Preferences(mService);
		pref.setPrefBool("trx-started", true);

		// Capabilities are fetched first when General asks for them, and the anonymous callback
		// hands the outcome straight to General.storeTermCapab.
		if (General.needTermCapab) {
			
			StorableResult sr = new StorableResult() {
				
				@Override
				public void storeResult(boolean success, String res) {
					General.storeTermCapab(success, res);
				}
			};
			
			mService.doTermCapab(null, sr);
		}
		
		if (type == TransactionType.SELL) {
			
			curCode = MyUtils.locateCurrencyCode(curName);
			
			// With no currency code the sale is declined locally, but the counter still advances.
			// From 41 it becomes 42, and handleStdSellTrx later reports 42 - 1 = 41 as trxId.
			if (curCode == null) {
    			int serId = pref.getPrefInt("trx-counter", Preferences.PREF_DEF_TRX_COUNTER);
    			pref.setPrefInt("trx-counter", ++serId);
    			
    			IngCZService.PclLog.w(mService, TAG, "serial id incremented, sell");
    			
    			result = TransactionResult.TRA_DECLINED;
    			resultTrx = null;
    			
    			IngCZService.PclLog.w(mService, TAG, "transaction bypass, declined directly");

    			pref.setPrefBool("trx-started", false);
    			
    			return null;
    		}
		}
		else if (type == TransactionType.REVERSAL) {
			
			curCode = MyUtils.locateCurrencyCode(origSellTrx.getCurName());
    		
    		// A reversal with no currency code is declined without touching the counter.
    		// handleRevOnSGNTrx then takes its final branch and reports the original sale as
    		// APPROVED_SGN_FAIL.
    		if (curCode == null) {

    			result = TransactionResult.TRA_DECLINED;
    			resultTrx = null;
    			
    			IngCZService.PclLog.w(mService, TAG, "transaction bypass, declined directly");

    			pref.setPrefBool("trx-started", false);
    			
    			return null;
    		}
		}
		
		// Each call gets this task as its callback, so onPostExecute sees whatever storeTRXResult
		// received before doInBackground returned.
		if (type == TransactionType.SELL) {
			mService.doSellTrx(amount, null, varSymbol, this, curCode);
		}
		else if (type == TransactionType.REVERSAL) {
			// The amount is taken from the original sale rather than from a stored field.
			mService.doReversalTrx(origSellTrx.getAmountForTrx(), null, this, origSellTrx, true, curCode);
		}
		else if (type == TransactionType.DUPLICATA) {
			mService.doRLMTrx(this);
		}

		// Only this normal path sends a terminal state change; the two early declines return
		// before it.
		pref.setPrefBool("trx-started", false);
		mService.sendTermStateChange();

		return null;
	}

	/**
	 * Called through the service methods above; it only records the outcome for onPostExecute to
	 * read.
	 */
	@Override
	public void storeTRXResult(TransactionResult res, Transaction trx, boolean persisted) {
		result = res;
		resultTrx = trx;
	}
	
	@Override
	protected void onPostExecute(Void y) {
		// Runs on the main thread after doInBackground and dispatches on the request type.
		if (type == TransactionType.SELL) {
			handleStdSellTrx();
		}
		else if (type == TransactionType.REVERSAL) {
			handleRevOnSGNTrx();
		}
		else if (type == TransactionType.DUPLICATA) {
			handleDuplicata();
		}
	}
	
	/**
	 * Does not read resultTrx. It reloads the transaction whose id is the counter minus one (for
	 * example, a counter of 42 gives 41) and chooses the broadcasts from that record's type.
	 */
	private void handleDuplicata() {
		
	    Preferences pref = new Preferences(mService);
		int transId = pref.getPrefInt("trx-counter", Preferences.PREF_DEF_TRX_COUNTER) - 1;
		Intent finish;
		
		// A connection failure short-circuits before any lookup and reports FAILURE.
		if (result == TransactionResult.TRA_CON_FAILURE) {
			
			IngCZService.PclLog.w(mService, TAG, "RemoteTransactionTask handleDuplicata TRA_CON_FAILURE - transId = " + transId);
			
			IngCZService.PclLog.i(mService, TAG, "sending transaction end to " + info.pkgName);
    		finish = new Intent();
    		finish.setAction("cz.alnolix.ingpcl.intent.action.TRANSACTION_END");
			finish.putExtra("trxId", transId);
			finish.putExtra("result", "FAILURE");
			finish.setPackage(info.pkgName);
			mService.sendBroadcast(finish);
		}
		else {
			
			Transaction trx = Transaction.getTransactionForID(transId, mService);
			
			// If no transaction is stored for that id, the request is reported as DECLINED.
			if (trx == null) {
				
				IngCZService.PclLog.w(mService, TAG, "RemoteTransactionTask onPostExecute else - transId = " + transId);
				
				IngCZService.PclLog.i(mService, TAG, "sending transaction end to " + info.pkgName);
	    		finish = new Intent();
	    		finish.setAction("cz.alnolix.ingpcl.intent.action.TRANSACTION_END");
				finish.putExtra("trxId", transId);
				finish.putExtra("result", "DECLINED");
				finish.setPackage(info.pkgName);
				mService.sendBroadcast(finish);
			}
			else if (trx.getTrxType() == TransactionType.REFUND || trx.getTrxType() == TransactionType.REVERSAL) {
				
				IngCZService.PclLog.w(mService, TAG, "RemoteTransactionTask handleDuplicata reversal sgn fail approved - transId = " + transId);
				
				IngCZService.PclLog.i(mService, TAG, "sending rcpt merchant to " + info.pkgName);
				Intent merchRcpt = new Intent();
				merchRcpt.setAction("cz.alnolix.ingpcl.intent.action.DO_PRINT_RCPT");
	    		merchRcpt.putExtra("type", "MERCHANT");
				// No separator is added while joining, so the text holds only what toAsciiString
				// returns, with info.eol passed to it.
				List<String> lines = trx.toAsciiString(info.chars, info.eol, RcptType.RCPT_MERCHANT);
				
				StringBuilder sb = new StringBuilder();
				
				for (String line : lines) {
					sb.append(line);
				}
				
				String rcpt = sb.toString();
				merchRcpt.putExtra("content", rcpt);
				merchRcpt.setPackage(info.pkgName);
	    		mService.sendBroadcast(merchRcpt);
	    		
	    		IngCZService.PclLog.i(mService, TAG, "sending rcpt customer to " + info.pkgName);
				Intent custRcpt = new Intent();
				custRcpt.setAction("cz.alnolix.ingpcl.intent.action.DO_PRINT_RCPT");
				custRcpt.putExtra("type", "CUSTOMER");
				lines = trx.toAsciiString(info.chars, info.eol, RcptType.RCPT_CUSTOMER);
				
				sb = new StringBuilder();
				
				for (String line : lines) {
					sb.append(line);
				}
				
				rcpt = sb.toString();
				custRcpt.putExtra("content", rcpt);
				custRcpt.setPackage(info.pkgName);
				mService.sendBroadcast(custRcpt);
	    		
	    		IngCZService.PclLog.i(mService, TAG, "sending transaction end to " + info.pkgName);
				finish = new Intent();
				finish.setAction("cz.alnolix.ingpcl.intent.action.TRANSACTION_END");
				finish.putExtra("trxId", transId);
				finish.putExtra("result", "CANCELLED");
				finish.setPackage(info.pkgName);
				mService.sendBroadcast(finish);
			}
			else {
				//sell approved
				
				IngCZService.PclLog.w(mService, TAG, "RemoteTransactionTask handleDuplicata sell approved - transId = " + transId);
				
				IngCZService.PclLog.i(mService, TAG, "sending rcpt merchant to " + info.pkgName);
				Intent printMerchRcpt = new Intent();
				printMerchRcpt.setAction("cz.alnolix.ingpcl.intent.action.DO_PRINT_RCPT");
				printMerchRcpt.putExtra("type", "MERCHANT");
				List<String> lines = trx.toAsciiString(info.chars, info.eol, RcptType.RCPT_MERCHANT);
				
				StringBuilder sb = new StringBuilder();
				
				for (String line : lines) {
					sb.append(line);
				}
				
				String rcpt = sb.toString();
				printMerchRcpt.putExtra("content", rcpt);
				printMerchRcpt.setPackage(info.pkgName);
				mService.sendBroadcast(printMerchRcpt);
				
				// When a signature is required, the customer receipt and TRANSACTION_END are not
				// sent here. Instead the sgn-check flag is set and the caller is asked to verify
				// the signature.
				if (trx.isSgnRequired()) {
					
					pref.setPrefBool("sgn-check", true);
					
					IngCZService.PclLog.i(mService, TAG, "sending verify sgn to " + info.pkgName);
					Intent verSgn = new Intent();
					verSgn.setAction("cz.alnolix.ingpcl.intent.action.DO_VERIFY_SIGNATURE");
					verSgn.putExtra("trxId", trx.getSerialId());
					verSgn.setPackage(info.pkgName);
					mService.sendBroadcast(verSgn);
				}
				else {
					
					IngCZService.PclLog.i(mService, TAG, "sending rcpt customer to " + info.pkgName);
					Intent printCustRcpt = new Intent();
					printCustRcpt.setAction("cz.alnolix.ingpcl.intent.action.DO_PRINT_RCPT");
					printCustRcpt.putExtra("type", "CUSTOMER");
					lines = trx.toAsciiString(info.chars, info.eol, RcptType.RCPT_CUSTOMER);
					
					sb = new StringBuilder();
					
					for (String line : lines) {
						sb.append(line);
					}
					
					rcpt = sb.toString();
					printCustRcpt.putExtra("content", rcpt);
					printCustRcpt.setPackage(info.pkgName);
					mService.sendBroadcast(printCustRcpt);
					
					IngCZService.PclLog.i(mService, TAG, "sending transaction end to " + info.pkgName);
					Intent finishMsg = new Intent();
					finishMsg.setAction("cz.alnolix.ingpcl.intent.action.TRANSACTION_END");
					// Unlike the branches above, trxId here comes from the record's serial id
					// rather than from transId.
					finishMsg.putExtra("trxId", trx.getSerialId());
					finishMsg.putExtra("result", "APPROVED");
					finishMsg.putExtra("termId", trx.getTermID());
					finishMsg.putExtra("batch", trx.getBatch());
					finishMsg.putExtra("transId", trx.getTransId());
					finishMsg.putExtra("authCode", trx.getAuthcode());
					finishMsg.setPackage(info.pkgName);
					mService.sendBroadcast(finishMsg);
					
				}
			}
		}
	}
	
	/**
	 * Reports a reversal. An approval with a result transaction gives both receipts and CANCELLED,
	 * and a connection failure gives FAILURE for the original sale. Every other result, including
	 * TRA_DECLINED and TRA_NOT_STARTED, reports the original sale as APPROVED_SGN_FAIL.
	 */
	private void handleRevOnSGNTrx() {
		
		Intent cancelled;
		
		// Both checks are required: an approval that arrives with a null transaction falls through
		// to the last branch.
		if (result == TransactionResult.TRA_APPROVED && resultTrx != null) {
			
			IngCZService.PclLog.w(mService, TAG, "RemoteTransactionTask onPostExecute reversal sgn fail approved - transId = " + resultTrx.getSerialId());
			
			IngCZService.PclLog.i(mService, TAG, "sending rcpt merchant to " + info.pkgName);
			Intent merchRcpt = new Intent();
			merchRcpt.setAction("cz.alnolix.ingpcl.intent.action.DO_PRINT_RCPT");
    		merchRcpt.putExtra("type", "MERCHANT");
			List<String> lines = resultTrx.toAsciiString(info.chars, info.eol, RcptType.RCPT_MERCHANT);
			
			StringBuilder sb = new StringBuilder();
			
			for (String line : lines) {
				sb.append(line);
			}
			
			String rcpt = sb.toString();
			merchRcpt.putExtra("content", rcpt);
			merchRcpt.setPackage(info.pkgName);
    		mService.sendBroadcast(merchRcpt);
    		
    		IngCZService.PclLog.i(mService, TAG, "sending rcpt customer to " + info.pkgName);
			Intent custRcpt = new Intent();
			custRcpt.setAction("cz.alnolix.ingpcl.intent.action.DO_PRINT_RCPT");
			custRcpt.putExtra("type", "CUSTOMER");
			lines = resultTrx.toAsciiString(info.chars, info.eol, RcptType.RCPT_CUSTOMER);
			
			sb = new StringBuilder();
			
			for (String line : lines) {
				sb.append(line);
			}
			
			rcpt = sb.toString();
			custRcpt.putExtra("content", rcpt);
			custRcpt.setPackage(info.pkgName);
			mService.sendBroadcast(custRcpt);
    		
    		IngCZService.PclLog.i(mService, TAG, "sending transaction end to " + info.pkgName);
			cancelled = new Intent();
			cancelled.setAction("cz.alnolix.ingpcl.intent.action.TRANSACTION_END");
			cancelled.putExtra("trxId", resultTrx.getSerialId());
			cancelled.putExtra("result", "CANCELLED");
			cancelled.setPackage(info.pkgName);
			mService.sendBroadcast(cancelled);
		}
		else if (result == TransactionResult.TRA_CON_FAILURE) {
			
			IngCZService.PclLog.w(mService, TAG, "RemoteTransactionTask onPostExecute reversal sgn fail TRA_CON_FAILURE - transId = " + origSellTrx.getSerialId());
			
			IngCZService.PclLog.i(mService, TAG, "sending transaction end to " + info.pkgName);
			cancelled = new Intent();
			cancelled.setAction("cz.alnolix.ingpcl.intent.action.TRANSACTION_END");
			cancelled.putExtra("trxId", origSellTrx.getSerialId());
			cancelled.putExtra("result", "FAILURE");
			cancelled.setPackage(info.pkgName);
			mService.sendBroadcast(cancelled);
		}
		else {
			
			// Only the original sale's customer receipt is sent, followed by that sale's ids.
			IngCZService.PclLog.i(mService, TAG, "sending rcpt customer to " + info.pkgName);
			Intent custRcpt = new Intent();
			custRcpt.setAction("cz.alnolix.ingpcl.intent.action.DO_PRINT_RCPT");
			custRcpt.putExtra("type", "CUSTOMER");
			List<String> lines = origSellTrx.toAsciiString(info.chars, info.eol, RcptType.RCPT_CUSTOMER);
			
			StringBuilder sb = new StringBuilder();
			
			for (String line : lines) {
				sb.append(line);
			}
			
			String rcpt = sb.toString();
			custRcpt.putExtra("content", rcpt);
			custRcpt.setPackage(info.pkgName);
			mService.sendBroadcast(custRcpt);
			
			IngCZService.PclLog.i(mService, TAG, "sending transaction end to " + info.pkgName);
			Intent finish = new Intent();
			finish.setAction("cz.alnolix.ingpcl.intent.action.TRANSACTION_END");
			finish.putExtra("trxId", origSellTrx.getSerialId());
			finish.putExtra("result", "APPROVED_SGN_FAIL");
			finish.putExtra("termId", origSellTrx.getTermID());
			finish.putExtra("batch", origSellTrx.getBatch());
			finish.putExtra("transId", origSellTrx.getTransId());
			finish.putExtra("authCode", origSellTrx.getAuthcode());
			finish.setPackage(info.pkgName);
			mService.sendBroadcast(finish);
		}
	}
	
	/**
	 * Reports a sale from result and resultTrx. Unless the sale was approved with a transaction,
	 * the id comes from the counter minus one, because no transaction object is available.
	 */
	private void handleStdSellTrx() {

		Intent finish;
		
		if (result == TransactionResult.TRA_APPROVED && resultTrx != null) {
			
			IngCZService.PclLog.w(mService, TAG, "RemoteTransactionTask onPostExecute sell approved - transId = " + resultTrx.getSerialId());
			
			IngCZService.PclLog.i(mService, TAG, "sending rcpt merchant to " + info.pkgName);
			Intent merchRcpt = new Intent();
			merchRcpt.setAction("cz.alnolix.ingpcl.intent.action.DO_PRINT_RCPT");
    		merchRcpt.putExtra("type", "MERCHANT");
			List<String> lines = resultTrx.toAsciiString(info.chars, info.eol, RcptType.RCPT_MERCHANT);
			
			StringBuilder sb = new StringBuilder();
			
			for (String line : lines) {
				sb.append(line);
			}
			
			String rcpt = sb.toString();
			merchRcpt.putExtra("content", rcpt);
			merchRcpt.setPackage(info.pkgName);
    		mService.sendBroadcast(merchRcpt);
    		
    		// Same rule as in handleDuplicata: a verification request replaces the customer
    		// receipt and TRANSACTION_END.
    		if (resultTrx.isSgnRequired()) {
    			
    			Preferences pref = new Preferences(mService);
    			pref.setPrefBool("sgn-check", true);
    			
    			IngCZService.PclLog.i(mService, TAG, "sending verify sgn to " + info.pkgName);
    			Intent verSgn = new Intent();
    			verSgn.setAction("cz.alnolix.ingpcl.intent.action.DO_VERIFY_SIGNATURE");
    			verSgn.putExtra("trxId", resultTrx.getSerialId());
    			verSgn.setPackage(info.pkgName);
    			mService.sendBroadcast(verSgn);
    		}
    		else {
    			
    			IngCZService.PclLog.i(mService, TAG, "sending rcpt customer to " + info.pkgName);
    			Intent custRcpt = new Intent();
    			custRcpt.setAction("cz.alnolix.ingpcl.intent.action.DO_PRINT_RCPT");
    			custRcpt.putExtra("type", "CUSTOMER");
    			lines = resultTrx.toAsciiString(info.chars, info.eol, RcptType.RCPT_CUSTOMER);
    			
    			sb = new StringBuilder();
    			
    			for (String line : lines) {
    				sb.append(line);
    			}
    			
    			rcpt = sb.toString();
    			custRcpt.putExtra("content", rcpt);
    			custRcpt.setPackage(info.pkgName);
                mService.sendBroadcast(custRcpt);
    			
    			IngCZService.PclLog.i(mService, TAG, "sending transaction end to " + info.pkgName);
    			finish = new Intent();
    			finish.setAction("cz.alnolix.ingpcl.intent.action.TRANSACTION_END");
    			finish.putExtra("trxId", resultTrx.getSerialId());
    			finish.putExtra("result", "APPROVED");
    			finish.putExtra("termId", resultTrx.getTermID());
    			finish.putExtra("batch", resultTrx.getBatch());
    			finish.putExtra("transId", resultTrx.getTransId());
    			finish.putExtra("authCode", resultTrx.getAuthcode());
    			finish.setPackage(info.pkgName);
    			mService.sendBroadcast(finish);
    		}
		}
		else if (result == TransactionResult.TRA_CON_FAILURE) {
			
			Preferences pref = new Preferences(mService);
			int transId = pref.getPrefInt("trx-counter", Preferences.PREF_DEF_TRX_COUNTER) - 1;
			
			IngCZService.PclLog.w(mService, TAG, "RemoteTransactionTask onPostExecute else if TRA_CON_FAILURE - transId = " + transId);
			
			IngCZService.PclLog.i(mService, TAG, "sending transaction end to " + info.pkgName);
    		finish = new Intent();
    		finish.setAction("cz.alnolix.ingpcl.intent.action.TRANSACTION_END");
			finish.putExtra("trxId", transId);
			finish.putExtra("result", "FAILURE");
			finish.setPackage(info.pkgName);
			mService.sendBroadcast(finish);
		}
		else {
			
			Preferences pref = new Preferences(mService);
			int transId = pref.getPrefInt("trx-counter", Preferences.PREF_DEF_TRX_COUNTER) - 1;
			
			IngCZService.PclLog.w(mService, TAG, "RemoteTransactionTask onPostExecute else - transId = " + transId);
			
			IngCZService.PclLog.i(mService, TAG, "sending transaction end to " + info.pkgName);
    		finish = new Intent();
    		finish.setAction("cz.alnolix.ingpcl.intent.action.TRANSACTION_END");
			finish.putExtra("trxId", transId);
			finish.putExtra("result", "DECLINED");
			finish.setPackage(info.pkgName);
			mService.sendBroadcast(finish);
		}
	}
}
