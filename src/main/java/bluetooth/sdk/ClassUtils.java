/*
 * Both methods look up a BluetoothDevice method by name on btClass and invoke it on btDevice,
 * returning its Boolean result; lookup or invocation failures propagate as exceptions.
 */
package bluetooth.sdk;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Pairing calls of BluetoothDevice reached by reflection, as BluetoothManager.Pair uses them.
 */
public class ClassUtils
{
    public static boolean setPin(Class<? extends BluetoothDevice> btClass, BluetoothDevice btDevice, String str) throws Exception
    {
        Method setPinMethod = btClass.getMethod("setPin", byte[].class);
        // The PIN is passed as its bytes in the platform default charset.
        return (Boolean) setPinMethod.invoke(btDevice, str.getBytes());
    }

    public static boolean createBond(Class<? extends BluetoothDevice> btClass, BluetoothDevice btDevice) throws Exception
    {
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(btDevice);
    }
}
