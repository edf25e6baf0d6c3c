/*
 * Callback that receives a success flag and a text result from the service.
 */
package cz.alnolix.ingpcl.services;

public interface StorableResult {

	public void storeResult(boolean success, String res);
}
