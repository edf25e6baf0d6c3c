/*
 * Stand-in wiring, not part of the app: a Robolectric shadow of BluetoothSocket (registered in
 * robolectric.properties) that runs the attached peer on its own thread over the socket's pipes and,
 * unlike Robolectric's own, ends both directions when the socket is closed, as a real link does.
 * Like a phone's socket, it sends each write at once (a pipe's reader otherwise waits up to a
 * second for it) and throws on a read at the end of the link instead of returning -1.
 */
package standins;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;

@Implements(BluetoothSocket.class)
public class ShadowPeerBluetoothSocket extends ShadowBluetoothSocket {

	private static final long CONNECT_TIME_MS = 300;

	private volatile boolean closed;
	private IOException unreachable;
	private InputStream appIn;
	private OutputStream appOut;

	void refuse(IOException reason) {
		unreachable = reason;
	}

	@Implementation
	protected void connect() throws IOException {
		if (unreachable != null) {
			throw unreachable;
		}
		// an RFCOMM connection takes a while on a phone; code that starts it and then adds its
		// listeners relies on that
		try {
			Thread.sleep(CONNECT_TIME_MS);
		} catch (InterruptedException e) {
			throw new IOException("connect interrupted", e);
		}
		super.connect();
	}

	void attach(BluetoothPeers.Peer peer) {
		final InputStream fromApp = new AppSide(getOutputStreamSink());
		Thread t = new Thread(() -> {
			try {
				peer.serve(fromApp, getInputStreamFeeder());
			} catch (IOException e) {
				// the app closed the link
			} finally {
				try {
					getInputStreamFeeder().close();
				} catch (IOException ignored) {
				}
			}
		}, "bt-peer");
		t.setDaemon(true);
		t.start();
	}

	@Implementation
	protected synchronized InputStream getInputStream() {
		if (appIn == null) {
			appIn = new FilterInputStream(super.getInputStream()) {
				@Override
				public int read() throws IOException {
					return endOfLink(super.read());
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					return len == 0 ? 0 : endOfLink(super.read(b, off, len));
				}
			};
		}
		return appIn;
	}

	@Implementation
	protected synchronized OutputStream getOutputStream() {
		if (appOut == null) {
			appOut = new FilterOutputStream(super.getOutputStream()) {
				@Override
				public void write(int b) throws IOException {
					out.write(b);
					out.flush();
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					out.flush();
				}
			};
		}
		return appOut;
	}

	private static int endOfLink(int read) throws IOException {
		if (read < 0) {
			throw new IOException("bt socket closed, read return: " + read);
		}
		return read;
	}

	@Implementation
	protected void close() throws IOException {
		closed = true;
		super.close();
		getInputStream().close();
		getOutputStream().close();
	}

	/**
	 * The app writes from threads that come and go; a pipe reports "Pipe broken" when its last
	 * writer has ended, which here only means that nothing was written yet: read on until closed.
	 */
	private class AppSide extends FilterInputStream {
		AppSide(PipedInputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			while (true) {
				try {
					return super.read(b, off, len);
				} catch (IOException e) {
					if (closed) {
						return -1;
					}
				}
			}
		}
	}
}
