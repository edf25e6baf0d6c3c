/*
 * Tests how Transaction and Closure answers are rendered as fixed-width text pages, HTML, mail and
 * SMS bodies, and that malformed answers raise BadInputException. The rows helper checks that
 * every row has the requested width and terminator. The assertInOrder helper checks that expected
 * fragments follow one another. The receipts are checked through these helpers rather than against
 * whole texts.
 */
package cz.alnolix.ingpcl.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.alnolix.ingpcl.BadInputException;
import cz.alnolix.ingpcl.services.RcptType;
import cz.alnolix.ingpcl.utils.MyUtils;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {
	/**
	 * Holds the merchant, card and invoice keys that receipts print, with non-ASCII text in
	 * MERCHLOC1 to check that it passes through unchanged.
	 */
	private static final String SALE = "TERMID=T0000001|TRANSDATE=05/03/24|TRANSTIME=10:20:30|TRANSID=000042|"
			+ "BATCH=007|OPERATION=Prodej|TRANSTYPE=C|AMOUNT=12,50|CURRENCY=CZK|RESULTTEXT=SCHVALENO|"
			+ "AUTHCODE=A1B2C3|MERCHID=M01|MERCHLOC1=Obchod u Nádraží|CARDPAN=************1234|PANINPUT=C|"
			+ "CARDNAME=VISA|AID=A0000000031010|INVOICENUM=INV42|SGN=0|";
	/**
	 * The fragments built from SALE's values that every receipt format must show in this order:
	 * amount with currency, masked card number with its input mode, authorization code and invoice
	 * number.
	 */
	private static final String[] SALE_ROWS = { "CZK 12,50", "************1234 (C)",
			"Autorizační kód: A1B2C3", "Var. sym.: INV42" };

	/** Each row is exactly width wide and ends with newLine. */
	private static String[] rows(String text, int width, String newLine) {
		assertTrue(text.endsWith(newLine));
		// split takes a regex, but "\n" and "\r" are literal there. Trailing empty strings are
		// dropped, so the final terminator adds no empty row.
		String[] rows = text.split(newLine);
		for (String row : rows)
			assertEquals(row, width, row.length());
		return rows;
	}

	/** The texts appear in this order. */
	private static void assertInOrder(String text, String... parts) {
		// Each part is looked up by its first occurrence and must come after the previous part's.
		// The start value of -1 lets the first part sit at index 0.
		int at = -1;
		for (String part : parts) {
			int next = text.indexOf(part);
			assertTrue(part, next > at);
			at = next;
		}
	}

	@Test
	public void saleAsTextHtmlAndSms() throws BadInputException {
		Transaction trx = new Transaction(SALE, 1, null);
		// A customer receipt 28 characters wide fits on one page.
		List<String> text = trx.toAsciiString(28, "\n", RcptType.RCPT_CUSTOMER);
		assertEquals(1, text.size());
		rows(text.get(0), 28, "\n");
		assertInOrder(text.get(0), "Obchod u Nádraží", "Prodej - SCHVALENO", SALE_ROWS[0], SALE_ROWS[1], SALE_ROWS[2], SALE_ROWS[3]);

		String html = trx.toHtmlString(true);
		assertTrue(html.startsWith("<html>") && html.trim().endsWith("</html>"));
		assertInOrder(html, "Obchod u Nádraží", "Prodej - SCHVALENO", SALE_ROWS[0], SALE_ROWS[1], SALE_ROWS[2], SALE_ROWS[3]);
		// With false the body is produced without the surrounding html element.
		assertTrue(!trx.toHtmlString(false).contains("<html>"));

		String sms = MyUtils.createSMSRcptTrx(trx.toMap());
		assertInOrder(sms, "Prodej - SCHVALENO", SALE_ROWS[0], SALE_ROWS[1], SALE_ROWS[2], SALE_ROWS[3]);
	}

	@Test
	public void tripSaleShowsPriceRowsAndSendsExactAmount() throws BadInputException {
		// AMOUNT 0,29 becomes the minor-unit string "29" for the terminal.
		Transaction trx = new Transaction(SALE.replace("AMOUNT=12,50", "AMOUNT=0,29"), 1, "4");
		assertEquals("29", trx.getAmountForTrx());
		List<String> text = trx.toAsciiString(28, "\r", RcptType.RCPT_MERCHANT);
		// The merchant variant gives two pages here, and the first holds the price rows.
		assertEquals(2, text.size());
		String[] prices = rows(text.get(0), 28, "\r");
		// Five rows, where the fare row and the total row are the second and fourth. The fare 0,25
		// plus other costs 0,04 gives the total 0,29 from AMOUNT.
		assertEquals(5, prices.length);
		assertTrue(prices[1], prices[1].startsWith("Cena jízdy:") && prices[1].endsWith("0,25 CZK"));
		assertTrue(prices[3], prices[3].startsWith("Celková cena:") && prices[3].endsWith("0,29 CZK"));
		assertInOrder(trx.toHtmlString(false), "Cena jízdy: 0,25 CZK", "Ostatní náklady: 0,04 CZK", "Celková cena: 0,29 CZK");
	}

	@Test
	public void closureAsTextAndHtml() throws BadInputException {
		// Sums are minor units: SUMCUR1=1250 is printed as 12,50 under the CZK label, while the
		// HTML shows SUMHOST raw as 1250.
		Closure cls = new Closure("TERMID=T0000001|MERCHID=M01|MERCHLOC1=Obchod|TRANSDATE=05/03/24|"
				+ "TRANSTIME=20:00:00|BATCHNUM=007|SUMHOST=1250|SUMPOS=1250|SUMCUR1=1250|");
		String text = cls.toAsciiString(28, "\n").get(0);
		rows(text, 28, "\n");
		assertInOrder(text, "UZÁVĚRKA", "Dávka č.:007", "Součet CZK:", "12,50");
		String html = MyUtils.createMailBodyRcptCls(cls.toMap(), false, null);
		assertInOrder(html, "Obchod", "T0000001 - M01", "UZÁVĚRKA", "Součet HOST: 1250", "Dávka č.:007", "Součet CZK: 12,50");
	}

	@Test
	public void missingKeyOrNullAnswerThrows() {
		// Rejected inputs: a null answer, a sale without AMOUNT, and a pair with no '='.
		String[] answers = { null, SALE.replace("AMOUNT=12,50|", ""), "TERMID=T1|ahoj" };
		for (String answer : answers) {
			try {
				new Transaction(answer, 1, null);
				fail(answer);
			} catch (BadInputException e) {
			}
		}
		try {
			// Unlike the valid closure, this one lacks SUMPOS and SUMCUR1.
			new Closure("TERMID=T1|MERCHID=M01|MERCHLOC1=O|TRANSDATE=05/03/24|TRANSTIME=20:00:00|BATCHNUM=7|SUMHOST=0|");
			fail();
		} catch (BadInputException e) {
		}
		try {
			// The mail body builder checks its keys itself, so a map with TERMID removed after
			// construction still fails.
			Map<String, String> map = new Transaction(SALE, 1, null).toMap();
			map.remove("TERMID");
			MyUtils.createMailBodyRcptTrx(map, true);
			fail();
		} catch (BadInputException e) {
		}
	}
}
