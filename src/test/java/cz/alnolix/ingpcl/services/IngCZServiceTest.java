/*
 * Binds IngCZService through its AIDL interface as a client package would. It records every
 * broadcast of four actions, then drives login, payments, signature checks, recovery after a lost
 * answer, and closures against phone.terminal. Answers arrive asynchronously, so tests poll with
 * Waits.until. Between steps they call received.clear(), so that last() and find() see only
 * broadcasts sent after that point. setUp must finish binding before any test runs, because remote
 * stays null until the connection is delivered.
 */
package cz.alnolix.ingpcl.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alnolix.pclutilities.PclUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import standins.BluetoothPeers;
import standins.Phone;
import standins.Waits;

/** IngCZService as another app binds it: the AIDL calls and the broadcasts they answer with. */
@RunWith(RobolectricTestRunner.class)
public class IngCZServiceTest {
	/**
	 * Passed as the caller to every remote call; the end broadcast is addressed to this package.
	 */
	private static final String PKG = "cz.example.pokladna";
	/**
	 * Copy-on-write, so find() can iterate while the receiver adds intents.
	 */
	private final List<Intent> received = new CopyOnWriteArrayList<>();
	private Application app;
	private Phone phone;
	private IIngCZRemote remote;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			remote = IIngCZRemote.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			remote = null;
		}
	};

	@Before
	public void setUp() {
		phone = new Phone();
		app = RuntimeEnvironment.getApplication();
		// Activates the terminal at Phone.TERMINAL as the companion the service connects to.
		new PclUtilities(app, app.getPackageName(), "pairing_addr.txt").ActivateCompanion(Phone.TERMINAL);
		IntentFilter filter = new IntentFilter(IngCZService.EVENT_TERMINAL_STATE_CHANGED);
		filter.addAction(IngCZService.EVENT_TRANSACTION_END);
		filter.addAction(IngCZService.EVENT_DO_PRINT_RCPT);
		filter.addAction(IngCZService.EVENT_DO_VERIFY_SIGNATURE);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then sets
		// remote.
		app.bindService(new Intent(app, IngCZService.class), connection, Context.BIND_AUTO_CREATE);
		assertTrue(Waits.until(() -> remote != null, 2000));
	}

	@After
	public void tearDown() throws Exception {
		remote.logout(PKG);
		app.unbindService(connection);
		Waits.until(() -> true, 0);
	}

	private void login() throws Exception {
		// login returns 0 at once, but AVAILABLE comes only after the terminal connects, within 5
		// s.
		assertEquals(0, remote.login(PKG, "heslo"));
		assertTrue(Waits.until(() -> status() == TerminalState.AVAILABLE.toInt(), 5000));
	}

	private int status() {
		// Rethrows the checked remote exception unchecked, so status() can be used inside
		// Waits.until lambdas.
		try {
			return remote.status(PKG);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The broadcast of that action sent last, after waiting for one. */
	private Intent last(String action) {
		// find runs again after the wait because a newer broadcast of that action may have arrived
		// meanwhile.
		assertTrue(action, Waits.until(() -> find(action) != null, 5000));
		return find(action);
	}

	private Intent find(String action) {
		// Overwritten on each match, so the newest intent wins; null when none came.
		Intent found = null;
		for (Intent i : received) {
			if (action.equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}

	@Test
	public void loginThenAvailable() throws Exception {
		// Before login, status returns an error code instead of a terminal state.
		assertEquals(IngCZService.RET_NOT_LOGGED_IN, remote.status(PKG));
		login();
		Intent state = last(IngCZService.EVENT_TERMINAL_STATE_CHANGED);
		assertEquals("AVAILABLE", state.getStringExtra("state"));
	}

	@Test
	public void payInvoiceApprovedThenStateAndDuplicate() throws Exception {
		login();
		// The amount "1250" is in minor units: the receipt prints it as CZK 12,50, with the
		// invoice FA2024.
		int id = remote.payInvoice(PKG, "1250", "CZK", "FA2024");
		Intent end = last(IngCZService.EVENT_TRANSACTION_END);
		assertEquals("APPROVED", end.getStringExtra("result"));
		assertEquals(id, end.getIntExtra("trxId", -1));
		assertEquals(PKG, end.getPackage());
		assertEquals("80012345", end.getStringExtra("termId"));
		assertEquals("1", end.getStringExtra("batch"));
		assertEquals("1", end.getStringExtra("transId"));
		// Looked up without waiting, so the receipt broadcast must already be received once the
		// end broadcast is.
		String receipt = find(IngCZService.EVENT_DO_PRINT_RCPT).getStringExtra("content");
		assertTrue(receipt, receipt.contains("CZK 12,50") && receipt.contains("FA2024") && receipt.contains("zákazníka"));
		// payState gives the result, then KEY=VALUE pairs each ending with '|'.
		assertEquals("APPROVED|TERMID=80012345|BATCH=1|TRANSID=1|AUTHCODE=" + end.getStringExtra("authCode") + "|",
				remote.payState(PKG, id));
		assertTrue(remote.duplicatePrint(PKG, id).contains("Kopie účtenky"));
		// An id that was never used reports "DECLINED|", and it has no duplicate.
		assertEquals("DECLINED|", remote.payState(PKG, id + 1));
		assertNull(remote.duplicatePrint(PKG, id + 1));
	}

	@Test
	public void payDeclinedByCardOrCurrency() throws Exception {
		login();
		// The terminal declines only the next payment, and no receipt broadcast follows a decline.
		phone.terminal.declineNext();
		int id = remote.pay(PKG, "1250", "CZK");
		assertEquals("DECLINED", last(IngCZService.EVENT_TRANSACTION_END).getStringExtra("result"));
		assertNull(find(IngCZService.EVENT_DO_PRINT_RCPT));
		assertEquals("DECLINED|", remote.payState(PKG, id));
		// Cleared so that last() cannot return the first decline's end broadcast.
		received.clear();
		// USD is not among the supported currencies; it is still declined through an end broadcast
		// carrying the new trxId.
		id = remote.pay(PKG, "1250", "USD");
		Intent end = last(IngCZService.EVENT_TRANSACTION_END);
		assertEquals("DECLINED", end.getStringExtra("result"));
		assertEquals(id, end.getIntExtra("trxId", -1));
	}

	/** A card asking a signature: the caller checks it, and a rejected signature reverses the sale. */
	private int payWithSignature() throws Exception {
		// While the signature awaits the caller's check, the service holds the payment: there is
		// no end broadcast, status is BUSY and payState is "SGN_CHECK|". The duplicate receipt
		// already carries the signature line. The list is cleared before returning so that callers
		// see only later broadcasts.
		login();
		phone.terminal.signatureNext();
		int id = remote.pay(PKG, "1250", "CZK");
		assertEquals(id, last(IngCZService.EVENT_DO_VERIFY_SIGNATURE).getIntExtra("trxId", -1));
		assertNull(find(IngCZService.EVENT_TRANSACTION_END));
		assertEquals(TerminalState.BUSY.toInt(), remote.status(PKG));
		assertEquals("SGN_CHECK|", remote.payState(PKG, id));
		assertTrue(remote.duplicatePrint(PKG, id).contains("Podpis zákazníka"));
		received.clear();
		return id;
	}

	@Test
	public void signatureAccepted() throws Exception {
		int id = payWithSignature();
		// Accepting returns 0 and sends APPROVED with the customer receipt. A second verification
		// is refused because the payment no longer waits for one.
		assertEquals(0, remote.verifySgn(PKG, id, true));
		Intent end = last(IngCZService.EVENT_TRANSACTION_END);
		assertEquals("APPROVED", end.getStringExtra("result"));
		assertEquals("CUSTOMER", find(IngCZService.EVENT_DO_PRINT_RCPT).getStringExtra("type"));
		assertEquals(TerminalState.AVAILABLE.toInt(), remote.status(PKG));
		assertEquals(IngCZService.RET_TRX_NOT_SGN_REQ, remote.verifySgn(PKG, id, true));
	}

	@Test
	public void signatureRejectedReverses() throws Exception {
		int id = payWithSignature();
		// Rejecting returns 0 and makes the service reverse the sale. The end broadcast then says
		// CANCELLED with the original trxId.
		assertEquals(0, remote.verifySgn(PKG, id, false));
		// the terminal approves a reversal only for the exact amount of its last sale
		Intent end = last(IngCZService.EVENT_TRANSACTION_END);
		assertEquals("CANCELLED", end.getStringExtra("result"));
		assertEquals(id, end.getIntExtra("trxId", -1));
		assertEquals("CANCELLED|", remote.payState(PKG, id));
		assertTrue(Waits.until(() -> status() == TerminalState.AVAILABLE.toInt(), 2000));
		// The reversal cancels the sale, so the closure sums stay 0.
		assertTrue(remote.doClosure(PKG).startsWith("BATCHNUM=1|SUMPOS=0|SUMHOST=0|"));
	}

	@Test
	public void lostAnswerReadAgainWithRLM() throws Exception {
		// true for the first matching write only: getAndSet(false) lets every later write through.
		AtomicBoolean drop = new AtomicBoolean(true);
		// Pairs the terminal address again with a peer that serves through phone.terminal. Its
		// first three-byte write starting with 'T' is replaced by an IOException. The
		// write(byte[]) override intercepts only calls of that method.
		BluetoothPeers.pair(Phone.TERMINAL, "iCT250", (in, out) -> phone.terminal.serve(in, new FilterOutputStream(out) {
			@Override
			public void write(byte[] b) throws IOException {
				if (b.length == 3 && b[0] == 'T' && drop.getAndSet(false)) {
					throw new IOException("link lost before the answer");
				}
				out.write(b);
			}
		}));
		login();
		int id = remote.pay(PKG, "1250", "CZK");
		// The lost answer ends the payment as FAILURE and moves status to FAILURE. payState stays
		// "INPROGRESS|" because no result was read.
		assertEquals("FAILURE", last(IngCZService.EVENT_TRANSACTION_END).getStringExtra("result"));
		assertTrue(Waits.until(() -> status() == TerminalState.FAILURE.toInt(), 8000));
		assertEquals("INPROGRESS|", remote.payState(PKG, id));
		received.clear();
		// callRLM returns 0 and reads the answer again. The same trxId then ends APPROVED with
		// transId 1, and the terminal is AVAILABLE.
		assertEquals(0, remote.callRLM(PKG));
		Intent end = last(IngCZService.EVENT_TRANSACTION_END);
		assertEquals("APPROVED", end.getStringExtra("result"));
		assertEquals(id, end.getIntExtra("trxId", -1));
		assertEquals("1", end.getStringExtra("transId"));
		assertEquals(TerminalState.AVAILABLE.toInt(), remote.status(PKG));
	}

	@Test
	public void currenciesTokenInitAndClosure() throws Exception {
		login();
		// Each entry ends with '|' and holds three comma-separated fields; "203" matches what
		// locateCurrencyCode gives for czk.
		assertEquals("CZK,203,2|EUR,978,2|", remote.getSupportedCurrencies(PKG));
		assertTrue(remote.getToken(PKG).startsWith("RES=OK|TOKEN="));
		assertEquals(0, remote.startTermInit(PKG));
		remote.pay(PKG, "1250", "CZK");
		last(IngCZService.EVENT_TRANSACTION_END);
		received.clear();
		remote.pay(PKG, "300", "EUR");
		last(IngCZService.EVENT_TRANSACTION_END);
		received.clear();
		// Receipt rows become 40 characters with "\r\n" endings, so the first row ends at index 40
		// + 2 = 42.
		assertEquals(0, remote.setPrinterSettings(PKG, 40, "\r\n"));
		// SUMPOS and SUMHOST add both payments, 1250 + 300 = 1550, and each currency gets its own
		// sum. The EUR sum prints as 3,00.
		assertEquals("BATCHNUM=1|SUMPOS=1550|SUMHOST=1550|CZK=1250|EUR=300|", remote.doClosure(PKG));
		String receipt = last(IngCZService.EVENT_DO_PRINT_RCPT).getStringExtra("content");
		assertTrue(receipt, receipt.contains("Součet EUR:") && receipt.contains("3,00\r\n"));
		assertEquals(42, receipt.indexOf("\r\n") + 2);
		// A second closure opens batch 2 with the sums reset to 0.
		assertTrue(remote.doClosure(PKG).startsWith("BATCHNUM=2|SUMPOS=0|"));
	}

	@Test
	public void errorCodes() throws Exception {
		// Before login every call returns RET_NOT_LOGGED_IN, except payState and doClosure, which
		// return null.
		assertEquals(IngCZService.RET_NOT_LOGGED_IN, remote.pay(PKG, "1250", "CZK"));
		assertEquals(IngCZService.RET_NOT_LOGGED_IN, remote.callRLM(PKG));
		assertEquals(IngCZService.RET_NOT_LOGGED_IN, remote.verifySgn(PKG, 1, true));
		assertEquals(IngCZService.RET_NOT_LOGGED_IN, remote.setPrinterSettings(PKG, 40, null));
		assertEquals(IngCZService.RET_NOT_LOGGED_IN, remote.logout(PKG));
		assertNull(remote.payState(PKG, 1));
		assertNull(remote.doClosure(PKG));
		login();
		assertEquals(IngCZService.RET_ALREADY_LOGGED, remote.login(PKG, "heslo"));
		// No payment has failed, so there is nothing to read again.
		assertEquals(IngCZService.RET_WRONG_STATE, remote.callRLM(PKG));
		assertEquals(IngCZService.RET_TRX_NOT_SGN_REQ, remote.verifySgn(PKG, 1, true));
		// A hyphen is rejected, and so are 11 digits, while the six-character FA2024 passes. A
		// width of 15 is rejected where 40 was accepted.
		assertEquals(IngCZService.RET_INVALID_VALUE, remote.payInvoice(PKG, "1250", "CZK", "FA-2024"));
		assertEquals(IngCZService.RET_INVALID_VALUE, remote.payInvoice(PKG, "1250", "CZK", "12345678901"));
		assertEquals(IngCZService.RET_INVALID_VALUE, remote.setPrinterSettings(PKG, 15, null));
		assertEquals(0, remote.logout(PKG));
		assertEquals(IngCZService.RET_NOT_LOGGED_IN, remote.status(PKG));
	}
}
