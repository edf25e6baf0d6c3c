/*
 * Stand-in for the generic Bluetooth ESC/POS receipt printer, not part of the app.
 * Register it with BluetoothPeers.pair(address, name, new EscPosPrinter()). It accepts the
 * connection, keeps every byte it receives and answers the status request 10 04 05 with the
 * status byte 0x10: online, paper present.
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EscPosPrinter implements BluetoothPeers.Peer {

	private static final int STATUS_READY = 0x10;

	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public synchronized byte[] received() {
		return received.toByteArray();
	}

	@Override
	public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
		int last = -1;
		int beforeLast = -1;
		for (int c = fromApp.read(); c >= 0; c = fromApp.read()) {
			synchronized (this) {
				received.write(c);
			}
			if (beforeLast == 0x10 && last == 0x04 && c == 0x05) {
				toApp.write(STATUS_READY);
				toApp.flush();
			}
			beforeLast = last;
			last = c;
		}
	}
}
