/*
 * Kinds of transaction that a request or a stored record can have.
 */
package cz.alnolix.ingpcl.services;

public enum TransactionType {

	SELL,
	REVERSAL,
	REFUND,
	DUPLICATA,
	NONE
}
