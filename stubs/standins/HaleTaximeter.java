/*
 * Stand-in for the HALE taximeter with its RN-42 Bluetooth module, not part of the app.
 * Register it with BluetoothPeers.pair(address, name, new HaleTaximeter()).
 * The module: "$$$" enters command mode ("CMD\r\n"); there "V\r" gives the version line, "GY\r"
 * the transmit power in hex without leading zeros, "SY,hhhh\r" sets it ("AOK\r\n"), "G&\r" the
 * GPIO bits in hex (bit 6 set while the meter is for hire), "---\r" leaves ("END\r\n"), "R,1\r"
 * reboots (leaves command mode, no answer; the link stays up); other commands get "?\r\n".
 * The meter: push() sends a record to the app as the meter does when a trip ends; tripRecord()
 * builds the 22-byte record as TripData parses it. leaveUnanswered() makes the module keep silent on
 * one command; hangUp() drops the open connection, as a meter switched off or out of reach does.
 */
package standins;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class HaleTaximeter implements BluetoothPeers.Peer {

	private static final byte[] CLOSED = new byte[0];

	private final String version;
	private volatile int power = 0x0010;
	private volatile boolean forHire = true;
	private volatile BlockingQueue<byte[]> link;
	private volatile String unanswered;

	public HaleTaximeter() {
		this("Ver 6.15 04/26/2013");
	}

	/** version: the module's firmware line; "Ver 4.77 RN-42..." is the old firmware. */
	public HaleTaximeter(String version) {
		this.version = version;
	}

	/**
	 * The record of one trip: marker 04 0B, number, start hour and minute, start distance (tenths,
	 * 3 bytes), end hour and minute, end distance, fares without extras (3 bytes), extras (2),
	 * fare (2), flags (0x80 EURO, 0x40 fixed price, 0x20 credit, 0x10 seat sensor), and the XOR of
	 * all before it, so that the XOR over the record is 0. Multi-byte values are big-endian.
	 */
	public static byte[] tripRecord(int number, int startHour, int startMinute, int startDistance, int endHour,
			int endMinute, int endDistance, int fares, int extras, int fare, int flags) {
		int[] v = { 4, 11, number, startHour, startMinute, startDistance >> 16, startDistance >> 8, startDistance,
				endHour, endMinute, endDistance >> 16, endDistance >> 8, endDistance, fares >> 16, fares >> 8, fares,
				extras >> 8, extras, fare >> 8, fare, flags, 0 };
		byte[] record = new byte[v.length];
		for (int i = 0; i < v.length - 1; i++) {
			record[i] = (byte) v[i];
			record[v.length - 1] ^= record[i];
		}
		return record;
	}

	/** Sends bytes to the app on the open connection, waiting up to 2 s for one; false when none opens. */
	public synchronized boolean push(byte[] bytes) throws InterruptedException {
		long end = System.currentTimeMillis() + 2000;
		while (link == null && System.currentTimeMillis() < end) {
			wait(100);
		}
		return link != null && link.offer(bytes.clone());
	}

	/** From now on the module gives no answer to this command (e.g. "GY"). */
	public void leaveUnanswered(String command) {
		unanswered = command;
	}

	/** Drops the open connection. */
	public synchronized void hangUp() {
		if (link != null) {
			link.offer(CLOSED);
		}
	}

	public void setForHire(boolean forHire) {
		this.forHire = forHire;
	}

	@Override
	public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
		final BlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
		Thread module = new Thread(() -> listen(fromApp, out), "hale-taximeter-rx");
		module.setDaemon(true);
		module.start();
		synchronized (this) {
			link = out;
			notifyAll();
		}
		try {
			// every answer and record is written whole, from this one thread
			for (byte[] b = out.take(); b != CLOSED; b = out.take()) {
				toApp.write(b);
				toApp.flush();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (this) {
				if (link == out) {
					link = null;
				}
			}
		}
	}

	private void listen(InputStream fromApp, BlockingQueue<byte[]> out) {
		StringBuilder line = new StringBuilder();
		boolean commandMode = false;
		try {
			for (int c = fromApp.read(); c >= 0; c = fromApp.read()) {
				line.append((char) c);
				if (!commandMode) {
					if (line.toString().endsWith("$$$")) {
						commandMode = true;
						answer(out, "CMD");
						line.setLength(0);
					} else if (c == '\r' || c == '\n') {
						line.setLength(0); // passed through to the meter, which ignores it
					}
				} else if (c == '\r' || c == '\n') {
					String cmd = line.toString().trim();
					line.setLength(0);
					if (!cmd.isEmpty()) {
						commandMode = command(cmd, out);
					}
				}
			}
		} catch (IOException e) {
			// link closed
		}
		out.offer(CLOSED);
	}

	/** Answers one command; returns whether the module stays in command mode. */
	private boolean command(String cmd, BlockingQueue<byte[]> out) {
		if (cmd.equals(unanswered)) {
			return true;
		} else if (cmd.equals("V")) {
			answer(out, version);
		} else if (cmd.equals("GY")) {
			answer(out, Integer.toHexString(power).toUpperCase());
		} else if (cmd.startsWith("SY,")) {
			try {
				power = Integer.parseInt(cmd.substring(3), 16) & 0xFFFF;
				answer(out, "AOK");
			} catch (NumberFormatException e) {
				answer(out, "ERR");
			}
		} else if (cmd.equals("G&")) {
			answer(out, String.format("%02X", forHire ? 0x40 : 0x00));
		} else if (cmd.equals("---")) {
			answer(out, "END");
			return false;
		} else if (cmd.startsWith("R,")) {
			return false;
		} else {
			answer(out, "?");
		}
		return true;
	}

	private static void answer(BlockingQueue<byte[]> out, String text) {
		out.offer((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
	}
}
