/*
 * Stand-in for the HALE taxi printer (TPD), not part of the app.
 * Register it with BluetoothPeers.pair(address, name, new HalePrinter()). It accepts the
 * connection and keeps every byte it receives. The printer's command bytes are hidden in the
 * app (blank literals), so this stand-in answers none of them.
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HalePrinter implements BluetoothPeers.Peer {

	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public synchronized byte[] received() {
		return received.toByteArray();
	}

	@Override
	public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
		for (int c = fromApp.read(); c >= 0; c = fromApp.read()) {
			synchronized (this) {
				received.write(c);
			}
		}
	}
}
