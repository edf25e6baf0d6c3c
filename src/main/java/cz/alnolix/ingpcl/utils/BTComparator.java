/*
 * Orders Bluetooth terminals by comparing the address strings of their Bluetooth devices
 * lexicographically.
 */
package cz.alnolix.ingpcl.utils;

import cz.alnolix.ingpcl.services.BluetoothTerminal;

import java.util.Comparator;

/**
* Bluetooth devices comparator
*/
public class BTComparator implements Comparator<BluetoothTerminal>{

    @Override
    public int compare(BluetoothTerminal lhs, BluetoothTerminal rhs) {
        // A null on either side returns -1, whichever side it is.
        if (lhs == null || rhs == null)
            return -1;
        return lhs.getBluetoothDevice().getAddress().compareTo(rhs.getBluetoothDevice().getAddress());

    }
}
