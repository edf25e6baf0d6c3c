/*
 * Supplies the current state of one peripheral type on request.
 */
package cz.alnolix.ingpcl.utils;

public interface PeripRenewable {
    PeripState peripRenew(PeripType type);
}
