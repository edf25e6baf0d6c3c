package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * The paired card terminals and the activated one. The activated terminal's address is kept in the
 * pairing file (in the files folder of the given package), where PclService reads it.
 */
public class PclUtilities {
    private static final String[] TERMINAL_PREFIXES = { "54:7F:54", "00:03:81", "00:7F:54" };

    private final Context mContext;
    private final String mPackageName;
    private final String mFileName;

    public PclUtilities(Context context, String packageName, String fileName) {
        mContext = context;
        mPackageName = packageName;
        mFileName = fileName;
    }

    /** The bonded terminals, the activated one marked; empty (never null) with Bluetooth off. */
    public Set<BluetoothCompanion> GetPairedCompanions() {
        Set<BluetoothCompanion> companions = new HashSet<BluetoothCompanion>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return companions;
        }
        String activated = getActivatedAddress();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            for (String prefix : TERMINAL_PREFIXES) {
                if (device.getAddress().startsWith(prefix)) {
                    companions.add(new BluetoothCompanion(device, device.getAddress().equals(activated)));
                }
            }
        }
        return companions;
    }

    /** Makes the terminal at that address the activated one: 0 on success. */
    public int ActivateCompanion(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return -1;
        }
        try (FileOutputStream out = new FileOutputStream(pairingFile())) {
            out.write(address.getBytes(StandardCharsets.US_ASCII));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** The activated terminal's address, null when none is. */
    public String getActivatedAddress() {
        File file = pairingFile();
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int length = in.read(data);
            String address = length > 0 ? new String(data, 0, length, StandardCharsets.US_ASCII).trim() : "";
            return BluetoothAdapter.checkBluetoothAddress(address) ? address : null;
        } catch (IOException e) {
            return null;
        }
    }

    private File pairingFile() {
        Context context = mContext;
        if (!mPackageName.equals(mContext.getPackageName())) {
            try {
                context = mContext.createPackageContext(mPackageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed: keep the pairing with this app
            }
        }
        return new File(context.getFilesDir(), mFileName);
    }

    public static class BluetoothCompanion {
        private final BluetoothDevice mDevice;
        private final boolean mActivated;

        BluetoothCompanion(BluetoothDevice device, boolean activated) {
            mDevice = device;
            mActivated = activated;
        }

        public BluetoothDevice getBluetoothDevice() {
            return mDevice;
        }

        public boolean isActivated() {
            return mActivated;
        }
    }
}
