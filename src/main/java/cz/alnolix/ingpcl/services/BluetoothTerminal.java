package cz.alnolix.ingpcl.services;

import android.bluetooth.BluetoothDevice;

/**
 * Data structure for the information about one BT terminal.
 */
public class BluetoothTerminal {
    /**
     * The device is null exactly when no device was given.
     */
    private BluetoothDevice mBtDevice;
    private boolean mActivated;

    /**
     * Constructor.
     * @param btDevice paired BT device
     * @param activated whether the terminal is activated (ignored when btDevice is null)
     */
    protected BluetoothTerminal(BluetoothDevice btDevice, boolean activated) {
        // A null device forces activated to false, so isActivated returning true means a device is
        // present.
        if (btDevice == null) {
            mBtDevice = null;
            mActivated = false;
        } else {
            mBtDevice = btDevice;
            mActivated = activated;
        }
    }

    /** Is this terminal activated? */
    public boolean isActivated() {
        return mActivated;
    }

    /** BT device. */
    public BluetoothDevice getBluetoothDevice() {
        return mBtDevice;
    }

}
