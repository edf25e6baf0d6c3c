/*
 * Runs one payment-terminal operation in the background and tells the caller when it has finished.
 * doInBackground marks a transaction as started in preferences, registers itself with
 * MainActivity, calls the IngCZService method that matches the TransactionType, with results going
 * into the given StorableTRXResult, and then unregisters. onPostExecute runs on the UI thread and
 * calls the optional WorkTaskGUIUpdatable callback. This class only sets the "trx-started" flag
 * and never clears it.
 */
package cz.alnolix.ingpcl;

import android.content.Context;
import android.os.AsyncTask;

import cz.alnolix.ingpcl.db.Transaction;
import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.ingpcl.services.StorableTRXResult;
import cz.alnolix.ingpcl.services.TransactionType;
import cz.alnolix.ingpcl.utils.Preferences;

public class DoTransactionExTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private IngCZService service;
	private TransactionType type;
	private String amount;
	private String extraamount;
	private String varSymbol;
	private String curCode;
	private StorableTRXResult store;
	private Transaction parent;
	private WorkTaskGUIUpdatable update;
	private boolean isReversalFromSgnFail;

	public DoTransactionExTask(
					TransactionType type,
					Context ctx, 
					StorableTRXResult pStore, 
					String pAmount, 
					String pExtraAmount,
					String pVS,
					Transaction pParent, 
					IngCZService paramService, 
					WorkTaskGUIUpdatable pupdate, boolean pIsReversalFromSgnFail, String pCurCode) {
		this.type = type;
		context = ctx;
		store = pStore;
		amount = pAmount;
		extraamount = pExtraAmount;
		varSymbol = pVS;
		parent = pParent;
		service = paramService;
		update = pupdate;
		isReversalFromSgnFail = pIsReversalFromSgnFail;
		curCode = pCurCode;
	}
	

	@Override
	protected Void doInBackground(Void... tmp) {
		Preferences prefs = new Preferences(context);
		prefs.setPrefBool("trx-started", true); //trx was started and not finished yet, cannot start another
		IngCZService.PclLog.w(context, "doTrxEx", "before call");
		// The task is registered only for the duration of the service call. If that call throws,
		// the delTask below is not reached.
		MainActivity.addTask(this);
		
		// Each type uses only the fields it needs: only REVERSAL passes parent and
		// isReversalFromSgnFail, and DUPLICATA passes just the store. Any other type makes no
		// service call but still goes through the flag and task bookkeeping around the switch.
		switch (type) {
		case SELL:
			service.doSellTrx(amount, extraamount, varSymbol, store, curCode);
			break;
		case REVERSAL:
			service.doReversalTrx(amount, varSymbol, store, parent, isReversalFromSgnFail, curCode);
			break;
		case REFUND:
			service.doRefundTrx(amount, varSymbol, store, curCode);
			break;
		case DUPLICATA:
			service.doRLMTrx(store);
			break;
		default:
			break;
		}
		
		IngCZService.PclLog.w(context, "doTrxEx", "after call");
		MainActivity.delTask(this);
		return null;
	}

	
	@Override
	protected void onPostExecute(Void result) {
		// update may be null, and then the task ends without notifying anyone.
		if (update != null) {
			update.updateGUIAfterWork();
		}
	}
}
