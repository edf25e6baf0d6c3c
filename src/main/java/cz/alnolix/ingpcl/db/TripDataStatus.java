/*
 * Payment states of a stored trip; only NEW trips can become paid.
 */
package cz.alnolix.ingpcl.db;

public enum TripDataStatus {

    NEW, PAID_BY_CASH, PAID_BY_CARD, CANCELED;
}
