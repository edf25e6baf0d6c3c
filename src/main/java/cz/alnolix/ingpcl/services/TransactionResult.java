/*
 * Outcomes a transaction can report; TRA_NOT_STARTED is the value before any result arrives.
 */
package cz.alnolix.ingpcl.services;

public enum TransactionResult {

	TRA_APPROVED,
	TRA_DECLINED,
	TRA_CON_FAILURE,
	TRA_NOT_STARTED
}
