/*
 * Robolectric tests for PclService, using a CardTerminal peer. setUp pairs the terminal and
 * records the state extra of every ACTION_STATE_CHANGED broadcast. start activates an address
 * through PclUtilities, then creates and starts the service. waitLink polls serverStatus while
 * idling the main looper, so tests wait for the link before sending messages or transactions.
 * tearDown destroys the service.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.alnolix.pclutilities.PclUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standins.BluetoothPeers;
import standins.CardTerminal;

@RunWith(RobolectricTestRunner.class)
public class PclServiceTest {
	private static final String TERMINAL = "54:7F:54:00:00:01";
	private final CardTerminal terminal = new CardTerminal("80000001");
	private final List<String> states = new CopyOnWriteArrayList<>();
	private Application app;
	private ServiceController<PclService> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		BluetoothPeers.pair(TERMINAL, "Terminal", terminal);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra("state"));
			}
		}, new IntentFilter(PclService.ACTION_STATE_CHANGED));
	}

	@After
	public void tearDown() {
		// controller is set by start, which every test calls first.
		controller.destroy();
	}

	private PclService start(String address) {
		// The service receives the same package name and file name below, so it reads the address
		// activated here.
		new PclUtilities(app, app.getPackageName(), "pairing_addr.txt").ActivateCompanion(address);
		Intent intent = new Intent(app, PclService.class).putExtra("PACKAGE_NAME", app.getPackageName())
				.putExtra("FILE_NAME", "pairing_addr.txt");
		controller = Robolectric.buildService(PclService.class, intent).create().startCommand(0, 1);
		return controller.get();
	}

	/** Waits until serverStatus says the link is up (or down), idling the main looper meanwhile. */
	private static boolean waitLink(PclService service, boolean up) throws InterruptedException {
		byte[] status = new byte[1];
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			service.serverStatus(status);
			// 0x10 counts as up and any other value as down; 100 tries 50 ms apart give about five
			// seconds.
			if ((status[0] == 0x10) == up) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void linkComesUpAndGoesDown() throws Exception {
		PclService service = start(TERMINAL);
		assertTrue(waitLink(service, true));
		assertEquals("CONNECTED", states.get(0));
		controller.destroy();
		assertTrue(waitLink(service, false));
		// The DISCONNECTED broadcast can still be pending after the status drops, so this waits up
		// to 40 rounds of 50 ms for it to be the latest state.
		for (int i = 0; i < 40 && !"DISCONNECTED".equals(states.get(states.size() - 1)); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("DISCONNECTED", states.get(states.size() - 1));
	}

	@Test
	public void messageRoundTrip() throws Exception {
		PclService service = start(TERMINAL);
		assertTrue(waitLink(service, true));
		int[] count = new int[1];
		byte[] buffer = new byte[1024];
		// Before any command the terminal has sent nothing, so the receive succeeds with a count
		// of zero.
		assertTrue(service.receiveMessage(buffer, count));
		assertEquals(0, count[0]);
		assertTrue(service.sendMessage("CMD=TERMCAPABILITIES".getBytes(), count));
		do {
			Thread.sleep(20);
			assertTrue(service.receiveMessage(buffer, count));
		} while (count[0] == 0);
		assertTrue(new String(buffer, 0, count[0]).startsWith("ISPRINTER=0|CURCODE1=CZK,203,2|"));
	}

	private static String sale(PclService service, TransactionOut out) {
		TransactionIn in = new TransactionIn();
		in.setOperation("C");
		in.setAmount("1250");
		in.setCurrencyCode("203");
		byte[] dataIn = "INVOICENUM=42|".getBytes();
		byte[] dataOut = new byte[1024];
		// size carries the buffer capacity in and the written length back out, which is then used
		// to cut the reply text.
		long[] size = { dataOut.length };
		assertTrue(service.doTransactionEx(in, out, 0, dataIn, dataIn.length, dataOut, size));
		return new String(dataOut, 0, (int) size[0]);
	}

	@Test
	public void transactionApprovedThenDeclined() throws Exception {
		PclService service = start(TERMINAL);
		assertTrue(waitLink(service, true));
		TransactionOut out = new TransactionOut();
		String text = sale(service, out);
		assertEquals("0000", out.getC3Error());
		// An amount of 1250 in minor units comes back as 12,50, and currency 203 comes back as
		// CZK.
		assertTrue(text, text.contains("|TRANSID=1|BATCH=1|") && text.contains("|TRANSTYPE=C|AMOUNT=12,50|CURRENCY=CZK|"));
		assertTrue(text, text.contains("INVOICENUM=42|"));
		// declineNext makes the terminal refuse the following sale, so its C3 error is no longer
		// 0000.
		terminal.declineNext();
		sale(service, out);
		assertFalse("0000".equals(out.getC3Error()));
	}

	@Test
	public void linkFailsWithNoDeviceInReach() throws Exception {
		PclService service = start("54:7F:54:00:00:09");
		assertFalse(waitLink(service, true));
		assertFalse(service.sendMessage("CMD=CLOSURE".getBytes(), new int[1]));
		TransactionIn in = new TransactionIn();
		in.setOperation("K");
		assertFalse(service.doTransactionEx(in, new TransactionOut(), 0, null, 0, new byte[16], new long[] { 16 }));
		// No link ever comes up at the unpaired address, so no state broadcast is sent.
		assertTrue(states.isEmpty());
	}
}
