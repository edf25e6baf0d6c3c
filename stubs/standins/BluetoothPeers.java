/*
 * Stand-in wiring, not part of the app: what the phone's Bluetooth stack would do.
 * The stand-ins of the Bluetooth peers (card terminal, HALE taximeter, HALE printer, generic printer)
 * register here under a device address; every RFCOMM socket the app opens to that address gets its
 * own pair of pipes, and the peer serves that connection on a thread of its own.
 * pair() also does what a user does in the phone's settings: switch Bluetooth on and bond the device.
 */
package standins;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BluetoothPeers {

	/** One connection: what the app writes arrives on fromApp, what the peer writes reaches the app. */
	public interface Peer {
		void serve(InputStream fromApp, OutputStream toApp) throws IOException;
	}

	private static final Map<String, Peer> peers = new ConcurrentHashMap<>();
	private static final Set<BluetoothDevice> bonded = new LinkedHashSet<>();
	private static Object environment;

	private BluetoothPeers() {
	}

	/** Switches Bluetooth on, bonds the device under that name and lets the peer answer its sockets. */
	public static synchronized BluetoothDevice pair(String address, String name, Peer peer) {
		forgetEarlierTests();
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		ShadowBluetoothDevice shadow = Shadow.extract(device);
		shadow.setName(name);
		shadow.setBondState(BluetoothDevice.BOND_BONDED);
		bonded.add(device);
		ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(true);
		adapter.setBondedDevices(new LinkedHashSet<>(bonded));
		peers.put(address, peer);
		return device;
	}

	static synchronized Peer peerAt(String address) {
		forgetEarlierTests();
		return peers.get(address);
	}

	/**
	 * Robolectric calls the resetters of generated shadows only, not of those named in
	 * robolectric.properties: the peers of an earlier test go when a test's application is new.
	 */
	private static void forgetEarlierTests() {
		Object application = RuntimeEnvironment.getApplication();
		if (application != environment) {
			reset();
			environment = application;
		}
	}

	static synchronized void reset() {
		peers.clear();
		bonded.clear();
	}
}
