/*
 * A package-private holder for the Bluetooth serial-port UUID.
 */
package at.hale.haleandroidBTTPD.BackgroundTasks;

import java.util.UUID;

abstract class Global_Settings {
    /**
     * Same Serial Port Profile UUID as BluetoothService.SPP_UUID.
     */
    static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
