/*
 * Terminal availability states, each paired with a fixed code from 0 to 3. toInt exposes that
 * code, and toString maps it back to the constant's name.
 */
package cz.alnolix.ingpcl.services;

public enum TerminalState {
	
	UNAVAILABLE(0),
	AVAILABLE(1),
	BUSY(2),
	FAILURE(3);
	
	private final int state;
	
	TerminalState(int s) {
		state = s;
	}
	
	@Override
	public String toString() {
		String str = "UNKNOWN";
		switch (state) {
		case 0: str = "UNAVAILABLE";
			break;
		case 1: str = "AVAILABLE";
			break;
		case 2: str = "BUSY";
			break;
		case 3: str = "FAILURE";
			break;
		}
		
		return str;
	}
	
	public int toInt() {
		return state;
	}
}
