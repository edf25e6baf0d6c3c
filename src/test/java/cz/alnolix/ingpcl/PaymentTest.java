/*
 * Runs the payment flows end to end: keypad sales with and without an invoice number, zero
 * amounts, declines, reversal and refund, receipts by e-mail, SMS and printer, signature capture
 * or a paper check, recovery of an unchecked signature or of a lost last result, and closure.
 * setUp writes the device choices and preferences that login and terminal selection would leave,
 * and starts a GreenMail SMTP server whose host and port go into system properties. The helpers
 * chain together: main() waits for IngCZService to leave UNAVAILABLE, keypad() drives the sale
 * screen, follow() opens whichever screen the app started next, and stored() reads the service's
 * transactions.
 */
package cz.alnolix.ingpcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnolix.pclutilities.PclUtilities;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cz.alnolix.ingpcl.db.Closure;
import cz.alnolix.ingpcl.db.Transaction;
import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.ingpcl.services.RcptType;
import cz.alnolix.ingpcl.services.TerminalState;
import cz.alnolix.ingpcl.services.TransactionType;
import cz.alnolix.ingpcl.taxi.General;
import cz.alnolix.ingpcl.utils.PeripState;
import cz.alnolix.ingpcl.utils.PeripType;
import cz.alnolix.ingpcl.utils.Preferences;
import cz.alnolix.ingpcl.utils.TraActType;
import cz.alnolix.mposservice.R;
import standins.Phone;
import standins.ShadowServiceHost;
import standins.Waits;

/** The payment screens from the main screen on, against the terminal, printer and SMTP stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * Kept so tests can call phone.terminal.declineNext, signatureNext or serve, and read the
	 * bytes in phone.printer.
	 */
	private Phone phone;
	private Application app;
	private Preferences pref;
	/**
	 * A new SMTP server for each test, stopped again in tearDown.
	 */
	private GreenMail smtp;

	@Before
	public void setUp() {
		phone = new Phone();
		app = RuntimeEnvironment.getApplication();
		// what login and terminal selection leave behind
		General.makeDefault();
		// General's static selections are set directly, so screens built later see the terminal
		// and the Hale printer as chosen.
		General.selectedBTCompanion = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.TERMINAL);
		General.selectedTpd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.HALE_PRINTER);
		new PclUtilities(app, app.getPackageName(), "pairing_addr.txt").ActivateCompanion(Phone.TERMINAL);
		pref = new Preferences(app);
		// The settings below are written after fillFirstValues, so they are the values in effect
		// for the test.
		pref.fillFirstValues(true);
		pref.setPrefString("comp-mac", Phone.TERMINAL);
		pref.setPrefString("print-mac", Phone.HALE_PRINTER);
		// Off, so main() does not start reading a last result;
		// unknownLastResultIsReadAgainWhenMainAsks turns it on.
		pref.setPrefBool("trx-last", false);
		// Off, so a sale goes straight to TransactionActivity; saleWithInvoiceIsShownAndStored
		// turns it on to get the invoice screen.
		pref.setPrefBool("invoice-input", false);
		// dynamicPort lets GreenMail pick a free port instead of 3025, so the port actually used
		// is read back from getSmtp().getPort().
		smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		// tearDown clears both properties, so no later test inherits this server's address.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", Integer.toString(smtp.getSmtp().getPort()));
	}

	@After
	public void tearDown() {
		smtp.stop();
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
	}

	private static IngCZService service() {
		// The running IngCZService, or null while it does not exist yet; main() checks for that
		// null before asking its state.
		return ShadowServiceHost.service(IngCZService.class);
	}

	/** Builds the activity that the app started last, checking its class. */
	private <T extends Activity> T follow(Class<T> type) {
		// Polls up to ten seconds for a start request, then takes it off the queue, so the next
		// follow() sees the request after it.
		assertTrue(Waits.until(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// The activity is built from the app's own intent, so its extras reach the screen.
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private MainActivity main() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The screen is returned only once the service exists and reports a terminal state other
		// than UNAVAILABLE.
		assertTrue(Waits.until(() -> service() != null && service().getTerminalState() != TerminalState.UNAVAILABLE, 10000));
		return main;
	}

	/** From the main screen: types the amount on the keypad, picks the terminal's currency, sends. */
	private SellActivity keypad(String keys, int currency) {
		main().findViewById(R.id.button_sell).performClick();
		SellActivity sell = follow(SellActivity.class);
		int[] ids = { R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9 };
		for (char c : keys.toCharArray()) {
			// '.' maps to the dot button and each digit indexes ids by c - '0'; for example,
			// "12.5" clicks b1, b2, bdot and b5. Any other character would index outside the
			// array.
			sell.findViewById(c == '.' ? R.id.bdot : ids[c - '0']).performClick();
		}
		((Spinner) sell.findViewById(R.id.spCurrencies)).setSelection(currency);
		sell.findViewById(R.id.bsend).performClick();
		return sell;
	}

	private static String receipt(Activity a, int id) {
		var data = shadowOf((WebView) a.findViewById(id)).getLastLoadDataWithBaseURL();
		// Returns an empty string while nothing has been loaded, so the contains checks inside
		// waits just fail until the receipt arrives.
		return data == null ? "" : data.data;
	}

	/** A sale from the keypad, waiting until its receipt shows. */
	private TransactionActivity sale(String keys, int currency) {
		keypad(keys, currency);
		TransactionActivity trx = follow(TransactionActivity.class);
		// The sale is approved once the receipt HTML contains SCHVÁLENO.
		assertTrue(Waits.until(() -> receipt(trx, R.id.rcptTrx).contains("SCHVÁLENO"), 10000));
		return trx;
	}

	/**
	 * Presses the positive button of the dialog shown last.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String dialogMessage() {
		// Gives an empty string when the latest dialog is missing or not an AlertDialog, so the
		// polling comparisons never throw.
		return ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
				? String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage()) : "";
	}

	private static Transaction stored() {
		List<Transaction> all = service().getTrxAll();
		// Fails unless exactly one transaction is listed.
		assertEquals(1, all.size());
		return all.get(0);
	}

	private static Transaction stored(TransactionType type) {
		// Returns the first transaction of that type, or null, so a wait can poll until it
		// appears.
		return service().getTrxAll().stream().filter(t -> t.getTrxType() == type).findFirst().orElse(null);
	}

	@Test
	public void saleWithInvoiceIsShownAndStored() {
		pref.setPrefBool("invoice-input", true);
		keypad("12.5", 1);
		InvoiceInputActivity invoice = follow(InvoiceInputActivity.class);
		((EditText) invoice.findViewById(R.id.editInvoice)).setText("2024001");
		// The click handler is called directly with a null view.
		invoice.sendOnClick(null);
		TransactionActivity trx = follow(TransactionActivity.class);
		// The amount is shown with a decimal comma: 12.5 typed on the keypad appears as 12,50.
		assertTrue(Waits.until(() -> receipt(trx, R.id.rcptTrx).contains("12,50"), 10000));
		assertTrue(receipt(trx, R.id.rcptTrx).contains("2024001"));
		Transaction t = stored();
		assertEquals("EUR", t.getCurName());
		// getAmountForTrx holds the amount in hundredths as a string: 12.5 becomes 1250.
		assertEquals("1250", t.getAmountForTrx());
	}

	/** A sale screen for a zero amount, which sends nothing to the terminal. */
	private ActivityController<TransactionActivity> zeroSale() {
		// Called for its wait, so the service is up before the zero-sale screen is built.
		main();
		Intent zero = new Intent(app, TransactionActivity.class).putExtra(TransactionActivity.INTENT_ACTION, TraActType.ACTION_SELL_AM)
				.putExtra(TransactionActivity.INTENT_AMOUNT_STR, "0");
		return Robolectric.buildActivity(TransactionActivity.class, zero).setup();
	}

	@Test
	public void zeroAmountSaleOffersNoReversal() {
		TransactionActivity zero = zeroSale().get();
		// a pass of the screen's state updater with the terminal available
		zero.peripRedraw(PeripType.PERIP_TERM, zero.peripRenew(PeripType.PERIP_TERM));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PeripState.STATE_AVAILABLE, zero.peripRenew(PeripType.PERIP_TERM));
		// Even with the terminal available, the cancel button stays disabled for a zero amount.
		assertFalse(zero.findViewById(R.id.buttonTrxCancel).isEnabled());
	}

	@Test
	public void saleDeclinedIsToldAndNotStored() {
		// The terminal's next answer is a decline.
		phone.terminal.declineNext();
		keypad("7", 0);
		TransactionActivity trx = follow(TransactionActivity.class);
		assertTrue(Waits.until(() -> ShadowAlertDialog.getLatestDialog() != null, 10000));
		assertEquals(app.getString(R.string.textTrxDeclined),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		// A declined sale leaves no stored transaction.
		assertTrue(service().getTrxAll().isEmpty());
	}

	@Test
	public void refundDeclinedIsToldThoughAnEarlierScreenEndedMeanwhile() throws Exception {
		// The earlier zero-sale screen is kept alive while the archive-style screen below is
		// built.
		ActivityController<TransactionActivity> earlier = zeroSale();
		// A transaction built from a pipe-separated KEY=VALUE answer, in the same form as the one
		// Screens.storeSaleAndClosure stores.
		Transaction sale = new Transaction("TERMID=T0000001|TRANSDATE=05/03/24|TRANSTIME=10:20:30|TRANSID=000042|BATCH=001|"
				+ "OPERATION=Prodej|TRANSTYPE=C|AMOUNT=12,50|CURRENCY=CZK|RESULTTEXT=SCHVALENO|AUTHCODE=A1B2C3|SGN=0|", 1, null);
		Intent show = new Intent(app, TransactionActivity.class).putExtra(TransactionActivity.INTENT_ACTION, TraActType.ACTION_SHOW)
				.putExtra(TransactionActivity.INTENT_TRX_OBJ, sale);
		TransactionActivity shown = Robolectric.buildActivity(TransactionActivity.class, show).setup().get();
		// the earlier screen ends only after the new one has started
		earlier.destroy();
		phone.terminal.declineNext();
		// On a shown sale, the cancel button asks for a refund.
		shown.findViewById(R.id.buttonTrxCancel).performClick();
		// the terminal's currencies are read first
		assertTrue(Waits.until(() -> app.getString(R.string.trxRefAskInfo).equals(dialogMessage()), 10000));
		confirm();
		// The refund's decline message still appears after the earlier screen was destroyed.
		assertTrue(Waits.until(() -> app.getString(R.string.textRefDeclined).equals(dialogMessage()), 10000));
	}

	@Test
	public void receiptGoesBySmsEmailAndPrinter() throws Exception {
		TransactionActivity trx = sale("12.5", 0);
		Spinner method = trx.findViewById(R.id.spinnerMethod);
		EditText to = trx.findViewById(R.id.editTo);
		View send = trx.findViewById(R.id.buttonTrxSendEmail);
		// An address with no domain is refused with the mailFail toast, and no message reaches the
		// server.
		to.setText("zakaznik@");
		send.performClick();
		assertEquals(app.getString(R.string.mailFail), ShadowToast.getTextOfLatestToast());
		to.setText("zakaznik@example.com");
		send.performClick();
		// Exactly one message arrives, the one sent to the complete address.
		assertTrue(Waits.until(() -> smtp.getReceivedMessages().length == 1, 10000));
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("zakaznik@example.com", m.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(m), GreenMailUtil.getBody(m).contains("12,50"));

		// Spinner position 1 switches the method to SMS; idling lets the selection listener run
		// before the number is typed.
		method.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		to.setText("+420123456789");
		send.performClick();
		assertTrue(Waits.until(() -> app.getString(R.string.smsSendOK).equals(ShadowToast.getTextOfLatestToast()), 5000));
		// the receipt has Czech letters, so 70 characters fill one message
		var sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("+420123456789", sms.getDestinationAddress());
		// The receipt must be split into several parts and no part may be longer than 70
		// characters.
		assertTrue(sms.getParts().size() > 1 && sms.getParts().stream().allMatch(part -> part.length() <= 70));
		assertTrue(String.join("", sms.getParts()).contains("12,50"));

		// the generic printer (enableHale off) takes the receipt as the screen's print button sends it
		General.selectedTpd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.PRINTER);
		// The printer is started and connected through the service before the receipt text is
		// sent.
		service().printerStart();
		assertTrue(Waits.until(() -> service().printerIsConnected(), 10000));
		// The stored sale is rendered as 32-column ASCII text with the default receipt type.
		service().printerPrint(stored().toAsciiString(32, "", RcptType.RCPT_DEFAULT));
		// The printer's bytes are decoded as Cp1250 so the Czech letters of the receipt read
		// correctly.
		assertTrue(Waits.until(() -> new String(phone.printer.received(), Charset.forName("Cp1250")).contains("12,50"), 10000));
	}

	@Test
	public void reversalAndRefundSendTheExactAmount() {
		// A sale of 12.34 is cancelled at once and the confirmation dialog is accepted.
		TransactionActivity trx = sale("12.34", 0);
		trx.findViewById(R.id.buttonTrxCancel).performClick();
		confirm();
		// the terminal reverses only the amount of its last sale
		assertTrue(Waits.until(() -> stored(TransactionType.REVERSAL) != null, 10000));
		// After the reversal, one record is listed and it carries the full amount, 12,34.
		assertEquals("12,34", stored().getAmount());

		// a stored sale shown from the archive offers a refund
		sale("45.6", 0);
		Transaction sale = stored(TransactionType.SELL);
		Intent show = new Intent(app, TransactionActivity.class).putExtra("action", TraActType.ACTION_SHOW).putExtra("trx", sale);
		TransactionActivity shown = Robolectric.buildActivity(TransactionActivity.class, show).setup().get();
		shown.findViewById(R.id.buttonTrxCancel).performClick();
		confirm();
		assertTrue(Waits.until(() -> stored(TransactionType.REFUND) != null, 10000));
		// Typed as 45.6, the refund is stored with two decimals, as 45,60.
		assertEquals("45,60", stored(TransactionType.REFUND).getAmount());
	}

	/** A sale that asks the cardholder's signature; gives the request for the signature screen. */
	private Intent saleWithSignature(TransactionActivity[] trx) {
		// The terminal's next approval asks for the cardholder's signature.
		phone.terminal.signatureNext();
		// The array lets the helper hand back the TransactionActivity as well as the returned
		// intent.
		trx[0] = sale("30", 0);
		assertTrue(Waits.until(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
		// The request is returned without being built, so each test opens either the capture or
		// the paper screen for it.
		return shadowOf(app).getNextStartedActivity();
	}

	private static void answer(TransactionActivity trx, Intent request, Activity screen) {
		// The screen must already have finished itself before its result is forwarded.
		assertTrue(screen.isFinishing());
		// Delivers that screen's result code and data to TransactionActivity as the answer to the
		// original request.
		shadowOf(trx).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void signatureCapturedIsSavedAndEmailed() throws Exception {
		TransactionActivity[] trx = new TransactionActivity[1];
		Intent request = saleWithSignature(trx);
		assertEquals(SignatureCaptureActivity.class.getName(), request.getComponent().getClassName());
		SignatureCaptureActivity sgn = Robolectric.buildActivity(SignatureCaptureActivity.class, request).setup().get();
		// The same button is pressed once before drawing and twice after it; after the last press
		// the latest dialog is expected to hold the emailAddress field.
		sgn.findViewById(R.id.buttonCapture).performClick();
		View pad = sgn.findViewById(R.id.sgncap_capture);
		// Waits for layout, so the touch coordinates below fall inside the pad.
		assertTrue(Waits.until(() -> pad.getWidth() > 0, 2000));
		long t = SystemClock.uptimeMillis();
		// Down at (10,10), a move to (60,40) and up at (90,20) form one stroke; all three events
		// share a timestamp.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 20, 0));
		sgn.findViewById(R.id.buttonCapture).performClick();
		sgn.findViewById(R.id.buttonCapture).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.emailAddress)).setText("banka@example.com");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Waits.until(() -> smtp.getReceivedMessages().length == 1, 10000));
		MimeMultipart parts = (MimeMultipart) smtp.getReceivedMessages()[0].getContent();
		// Body part 1 is the attachment, and its name ends in _sgn.png.
		assertTrue(parts.getBodyPart(1).getFileName().endsWith("_sgn.png"));
		byte[] png = parts.getBodyPart(1).getInputStream().readNBytes(4);
		// Bytes 1 to 3 of a PNG file's signature spell PNG; byte 0 is not ASCII, so it is skipped.
		assertEquals("PNG", new String(png, 1, 3));
		// the accepted signature frees the terminal
		answer(trx[0], request, sgn);
		assertEquals(TerminalState.AVAILABLE, service().getTerminalState());
		// The default passed is true, so the check fails if sgn-check was never written.
		assertFalse(pref.getPrefBool("sgn-check", true));
	}

	@Test
	public void signatureRefusedOnPaperReversesTheSale() {
		TransactionActivity[] trx = new TransactionActivity[1];
		Intent request = saleWithSignature(trx);
		// the paper check (sgnCapture off) gets the same request
		Intent paper = new Intent(request).setClass(app, SignatureVerifyActivity.class);
		SignatureVerifyActivity verify = Robolectric.buildActivity(SignatureVerifyActivity.class, paper).setup().get();
		// The 30 typed on the keypad shows as 30,00.
		assertEquals("30,00", ((TextView) verify.findViewById(R.id.rcptAmount)).getText().toString());
		// Refusing the signature leads to the sale being reversed.
		verify.sgnKOOnClick(null);
		answer(trx[0], request, verify);
		assertTrue(Waits.until(() -> stored(TransactionType.REVERSAL) != null, 10000));
		assertEquals("30,00", stored().getAmount());
	}

	@Test
	public void pendingSignatureIsCheckedAgainWhenMainAsks() {
		// The signature screen is never answered, so the check is left pending.
		saleWithSignature(new TransactionActivity[1]);
		// the app was left with the signature unchecked; the main screen asks for it
		main();
		// The main screen first opens TransactionActivity, and that screen then starts the
		// signature screen read on the next line.
		TransactionActivity again = follow(TransactionActivity.class);
		Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals(SignatureCaptureActivity.class.getName(), request.getComponent().getClassName());
		SignatureVerifyActivity verify = Robolectric.buildActivity(SignatureVerifyActivity.class,
				new Intent(request).setClass(app, SignatureVerifyActivity.class)).setup().get();
		// Accepting the signature frees the terminal and keeps the sale stored as SELL.
		verify.sgnOKOnClick(null);
		answer(again, request, verify);
		assertEquals(TerminalState.AVAILABLE, service().getTerminalState());
		assertEquals(TransactionType.SELL, stored().getTrxType());
	}

	@Test
	public void unknownLastResultIsReadAgainWhenMainAsks() throws Exception {
		// the terminal approved a sale whose answer never reached the phone
		byte[] request = "OPERATION=C|AMOUNT=990|CURRENCY=203|".getBytes();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// A frame is the bytes 'T' and 0, one length byte, then the body; one byte holds the
		// length only while the body is shorter than 256 bytes.
		frame.write(new byte[] { 'T', 0, (byte) request.length });
		frame.write(request);
		// The terminal handles the request at once; its reply goes to a stream nobody reads, so
		// the phone never sees the answer.
		phone.terminal.serve(new ByteArrayInputStream(frame.toByteArray()), new ByteArrayOutputStream());
		// On, so main() reads the terminal's last result again.
		pref.setPrefBool("trx-last", true);
		main();
		TransactionActivity trx = follow(TransactionActivity.class);
		// The AMOUNT 990 in hundredths shows as 9,90.
		assertTrue(Waits.until(() -> receipt(trx, R.id.rcptTrx).contains("9,90"), 10000));
		assertEquals("9,90", stored().getAmount());
		assertEquals(TerminalState.AVAILABLE, service().getTerminalState());
	}

	@Test
	public void closureShowsTheBatchTotalsIsStoredAndEmailed() throws Exception {
		sale("12.5", 0);
		main().findViewById(R.id.button_closure).performClick();
		ClosureActivity cls = follow(ClosureActivity.class);
		// After one sale of 12.5, the closure receipt shows a CZK total of 12,50.
		assertTrue(Waits.until(() -> receipt(cls, R.id.rcptCls).contains("Součet CZK: 12,50"), 10000));
		// Exactly one closure is stored; it is reopened below.
		List<Closure> all = service().getClsAll();
		assertEquals(1, all.size());
		((EditText) cls.findViewById(R.id.editEmail)).setText("ucetni@example.com");
		cls.sendOnClick(null);
		assertTrue(Waits.until(() -> smtp.getReceivedMessages().length == 1, 10000));
		assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("12,50"));
		// a stored closure opens as it was shown
		Intent stored = new Intent(app, ClosureActivity.class).putExtra("cls", all.get(0));
		ClosureActivity shown = Robolectric.buildActivity(ClosureActivity.class, stored).setup().get();
		// A closure reopened from its stored object renders the same HTML as when it was first
		// shown.
		assertEquals(receipt(cls, R.id.rcptCls), receipt(shown, R.id.rcptCls));
	}
}
