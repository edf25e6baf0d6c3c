/*
 * Turns two broadcast actions into a connected flag for TerminalUpdatable: terminal states
 * AVAILABLE, BUSY and FAILURE and bind state BIND give true, while UNAVAILABLE and UNBIND give
 * false. Any other state value is ignored.
 */
package cz.alnolix.ingpcl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for changes of Terminal connection state. Enables receiving state
 * changes when activity is in background
 * 
 */
class PCLStateReceiver extends BroadcastReceiver {
	/** GUI */
	private TerminalUpdatable updatable;
	/**
	 * Sets activity GUI
	 * 
	 * @param updatable
	 */
	public PCLStateReceiver(TerminalUpdatable updatable) {
		this.updatable = updatable;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action names match the two registered in MainActivity.initStateReceivers.
		if (intent.getAction().equals("cz.alnolix.ingpcl.intent.action.TERM_STATE_CHANGED")) {
			String state;
			state = intent.getStringExtra("state");
			// Comparison ignores case, so busy and BUSY are treated alike; FAILURE still counts as
			// connected.
			if (state.equalsIgnoreCase("AVAILABLE") 	||
				state.equalsIgnoreCase("BUSY")			||
				state.equalsIgnoreCase("FAILURE")) {
				updatable.updateTerminalBTState(true);
			} else if (state.equalsIgnoreCase("UNAVAILABLE")) {
				updatable.updateTerminalBTState(false);
			}

		} else if ((intent.getAction().equals("cz.alnolix.ingpcl.intent.action.PCL_BIND_CHANGED"))) {
			String state;
			state = intent.getStringExtra("state");
			if (state.equalsIgnoreCase("BIND")) {
				updatable.updateTerminalBTState(true);
			} else if (state.equalsIgnoreCase("UNBIND")) {
				updatable.updateTerminalBTState(false);
			}
		}
	}
}
