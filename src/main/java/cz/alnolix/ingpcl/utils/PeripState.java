package cz.alnolix.ingpcl.utils;

import cz.alnolix.ingpcl.services.TerminalState;

/**
* Peripherals' states definition
*/
public enum PeripState {
    STATE_UNAVAILABLE,
    STATE_AVAILABLE,
    STATE_BUSY,
    STATE_FAILURE;


    /**
     * convert states from mpos service definition
     * @param assumedState  state to be converted
     * @return definition from PeripState
     */
    public static PeripState convertState(TerminalState assumedState) {
        PeripState ret = STATE_UNAVAILABLE;
        // A null assumedState throws NullPointerException here, because the switch is on an enum.
        switch (assumedState) {
            case AVAILABLE:
                ret = STATE_AVAILABLE;
                break;

            case UNAVAILABLE:
                ret = STATE_UNAVAILABLE;
                break;

            case BUSY:
                ret = STATE_BUSY;
                break;

            case FAILURE:
                ret = STATE_FAILURE;
                break;

            // Any TerminalState not listed above maps to STATE_UNAVAILABLE.
            default:
                break;
        }

        return ret;
    }
}
