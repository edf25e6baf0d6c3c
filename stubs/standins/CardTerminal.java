/*
 * Stand-in for the card payment terminal at the other end of the PCL Bluetooth link (a device, not
 * rebuilt here). It speaks the framing written down at the top of com.alnolix.pclservice.PclService
 * and answers from its own state, computed from the requests: sale (C), refund (D), reversal of the
 * last sale (J), re-send of its last transaction (K), capabilities, initialisation, token and the
 * closure, which totals the batch and opens the next one. declineNext() and signatureNext() make the
 * next card presented be declined or ask the cardholder's signature.
 * Attach it with BluetoothPeers.pair(address, name, terminal); a terminal's address starts 54:7F:54.
 */
package standins;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CardTerminal implements BluetoothPeers.Peer {

	private static final Charset CHARSET = Charset.forName("ISO-8859-2");
	/** name, numeric code, decimals; the closure sums them in this order */
	private static final String[][] CURRENCIES = { { "CZK", "203", "2" }, { "EUR", "978", "2" } };
	private static final String APPROVED = "0000";
	private static final String DECLINED = "0005";
	private static final String REFUSED = "0012";

	private final String termId;
	private int batch = 1;
	private int transId;
	private final long[] batchSums = new long[CURRENCIES.length];
	private boolean declineNext;
	private boolean signatureNext;
	private String lastAnswer;
	private Map<String, String> lastSale;

	public CardTerminal(String termId) {
		this.termId = termId;
	}

	/** The next card presented is declined. */
	public synchronized void declineNext() {
		declineNext = true;
	}

	/** The next card presented asks the cardholder's signature. */
	public synchronized void signatureNext() {
		signatureNext = true;
	}

	@Override
	public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
		DataInputStream in = new DataInputStream(fromApp);
		while (true) {
			int type;
			byte[] text;
			try {
				type = in.readUnsignedByte();
				text = new byte[in.readUnsignedShort()];
				in.readFully(text);
			} catch (EOFException e) {
				return;
			}
			String request = new String(text, CHARSET);
			String answer = type == 'T' ? transaction(fields(request)) : message(request);
			byte[] out = answer.getBytes(CHARSET);
			toApp.write(new byte[] { (byte) type, (byte) (out.length >> 8), (byte) out.length });
			toApp.write(out);
			toApp.flush();
		}
	}

	private synchronized String message(String command) {
		switch (command) {
		case "CMD=TERMCAPABILITIES":
			StringBuilder sb = new StringBuilder("ISPRINTER=0|");
			for (int i = 0; i < CURRENCIES.length; i++) {
				sb.append("CURCODE").append(i + 1).append('=').append(String.join(",", CURRENCIES[i])).append('|');
			}
			return sb.toString();
		case "CMD=INITIALIZATION":
			return "RES=OK|TERMID=" + termId + "|";
		case "CMD=GETTOKEN":
			return "RES=OK|TOKEN=" + UUID.randomUUID().toString().replace("-", "").toUpperCase() + "|";
		case "CMD=CLOSURE":
			long total = 0;
			StringBuilder sums = new StringBuilder();
			for (int i = 0; i < CURRENCIES.length; i++) {
				total += batchSums[i];
				sums.append("SUMCUR").append(i + 1).append('=').append(batchSums[i]).append('|');
				batchSums[i] = 0;
			}
			String closure = head() + "BATCHNUM=" + batch + "|SUMHOST=" + total + "|SUMPOS=" + total + "|" + sums;
			batch++;
			lastSale = null;
			return closure;
		default:
			return "RES=KO|";
		}
	}

	private synchronized String transaction(Map<String, String> req) {
		String op = String.valueOf(req.get("OPERATION"));
		if (op.equals("K")) {
			return lastAnswer != null ? lastAnswer : REFUSED;
		}
		if (op.equals("J")) {
			if (lastSale == null || (req.containsKey("AMOUNT") && !req.get("AMOUNT").equals(lastSale.get("HUNDREDTHS")))) {
				return REFUSED + "RESULTTEXT=STORNO ODMÍTNUTO|";
			}
			Map<String, String> sale = lastSale;
			lastSale = null;
			batchSums[Integer.parseInt(sale.get("CURIDX"))] -= Long.parseLong(sale.get("HUNDREDTHS"));
			return lastAnswer = APPROVED + text(sale, "J", "STORNO", "SCHVÁLENO", sale.get("AUTHCODE"), "0");
		}
		int cur = currency(req.get("CURRENCY"));
		long amount;
		try {
			amount = Long.parseLong(String.valueOf(req.get("AMOUNT")));
		} catch (NumberFormatException e) {
			amount = -1;
		}
		if ((!op.equals("C") && !op.equals("D")) || cur < 0 || amount <= 0) {
			return REFUSED + "RESULTTEXT=NEPLATNÝ POŽADAVEK|";
		}
		boolean decline = declineNext;
		String sgn = signatureNext ? "1" : "0";
		declineNext = false;
		signatureNext = false;
		Map<String, String> trx = new LinkedHashMap<>(req);
		trx.put("HUNDREDTHS", Long.toString(amount));
		trx.put("CURIDX", Integer.toString(cur));
		String authCode = String.format("%06d", (transId + 1) * 7919 % 1000000);
		trx.put("AUTHCODE", authCode);
		if (decline) {
			lastSale = null;
			return lastAnswer = DECLINED + text(trx, op, op.equals("C") ? "PRODEJ" : "NÁVRAT", "ZAMÍTNUTO", null, "0");
		}
		batchSums[cur] += op.equals("C") ? amount : -amount;
		lastSale = op.equals("C") ? trx : null;
		return lastAnswer = APPROVED + text(trx, op, op.equals("C") ? "PRODEJ" : "NÁVRAT", "SCHVÁLENO", authCode, sgn);
	}

	/** A new transaction number and the transaction text that the app's Transaction parser reads. */
	private String text(Map<String, String> trx, String type, String operation, String result, String authCode,
			String sgn) {
		transId++;
		String[] cur = CURRENCIES[Integer.parseInt(trx.get("CURIDX"))];
		long amount = Long.parseLong(trx.get("HUNDREDTHS"));
		StringBuilder sb = new StringBuilder(head());
		sb.append("TRANSID=").append(transId).append("|BATCH=").append(batch).append("|OPERATION=").append(operation)
				.append("|TRANSTYPE=").append(type).append("|AMOUNT=").append(amount / 100).append(',')
				.append(String.format("%02d", amount % 100)).append("|CURRENCY=").append(cur[0])
				.append("|RESULTTEXT=").append(result).append("|SGN=").append(sgn).append('|');
		if (authCode != null) {
			sb.append("AUTHCODE=").append(authCode).append('|');
		}
		if (trx.containsKey("INVOICENUM")) {
			sb.append("INVOICENUM=").append(trx.get("INVOICENUM")).append('|');
		}
		return sb.toString();
	}

	private String head() {
		Date now = new Date();
		return "TERMID=" + termId + "|MERCHID=1234567|MERCHLOC1=OBCHOD|MERCHLOC2=PRAHA|TRANSDATE="
				+ new SimpleDateFormat("dd/MM/yy").format(now) + "|TRANSTIME=" + new SimpleDateFormat("HH:mm:ss").format(now) + "|";
	}

	private static int currency(String code) {
		for (int i = 0; i < CURRENCIES.length; i++) {
			if (CURRENCIES[i][1].equals(code) || CURRENCIES[i][0].equals(code)) {
				return i;
			}
		}
		return -1;
	}

	private static Map<String, String> fields(String text) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String part : text.split("\\|")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				map.put(part.substring(0, eq), part.substring(eq + 1));
			}
		}
		return map;
	}
}
