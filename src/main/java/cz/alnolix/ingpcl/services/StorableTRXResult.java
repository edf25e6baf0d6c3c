/*
 * Callback through which the service hands back a transaction outcome and its record.
 */
package cz.alnolix.ingpcl.services;

import cz.alnolix.ingpcl.db.Transaction;

public interface StorableTRXResult {

	public void storeTRXResult(TransactionResult result, Transaction trx, boolean newlyPersisted);
}
