package cz.alnolix.ingpcl;

/**
 * notified when the terminal Bluetooth changes its state
 */
public interface TerminalUpdatable {
	/**
	 * connect holds the new Bluetooth state of the terminal.
	 */
	public void updateTerminalBTState(final boolean connect);
}
