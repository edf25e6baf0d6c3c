/*
 * Interface for receiving task progress as a StateOfTask value.
 */
package cz.alnolix.ingpcl.services;

import cz.alnolix.ingpcl.StateOfTask;

public interface UpdatableGUI {

	public void updateGUI(StateOfTask state);
}
