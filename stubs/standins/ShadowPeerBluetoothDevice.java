/*
 * Stand-in wiring, not part of the app: a Robolectric shadow of BluetoothDevice (registered in
 * robolectric.properties). Robolectric's own shadow hands one shared socket to every device; this one
 * makes a fresh socket for each createRfcommSocketToServiceRecord (and for the insecure form that the
 * PCL link reaches by reflection) and attaches the peer registered in BluetoothPeers for the address.
 * With no peer there, connect() fails as it does when the device is out of reach.
 */
package standins;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowPeerBluetoothDevice extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return openSocket();
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocket(int port) throws IOException {
		return openSocket();
	}

	private BluetoothSocket openSocket() {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowPeerBluetoothSocket shadow = Shadow.extract(socket);
		BluetoothPeers.Peer peer = BluetoothPeers.peerAt(device.getAddress());
		if (peer == null) {
			shadow.refuse(new IOException("no device in reach at " + device.getAddress()));
		} else {
			shadow.attach(peer);
		}
		return socket;
	}
}
