/*
 * Callback run on the UI thread after WorkTask's command finishes.
 */
package cz.alnolix.ingpcl;

public interface WorkTaskGUIUpdatable {
	public void updateGUIAfterWork();
}
