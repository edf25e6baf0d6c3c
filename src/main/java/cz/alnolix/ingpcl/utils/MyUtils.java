package cz.alnolix.ingpcl.utils;

import cz.alnolix.ingpcl.BadInputException;
import cz.alnolix.ingpcl.taxi.General;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receipt rows, terminal answers, amounts and the HTML and SMS forms of the receipts.
 */
public class MyUtils {

	public enum Format {
		LEFT, RIGHT, CENTER
	}

	/**
	 * One row of exactly width characters ended by newLine. A longer text wraps onto further rows,
	 * each aligned and ended in the same way.
	 */
	public static String formatStr(String text, Format f, int width, String newLine) {
		List<String> rows = splitString(text, width);
		if (rows.isEmpty())
			rows.add("");
		StringBuilder sb = new StringBuilder();
		for (String row : rows) {
			int pad = width - row.length();
			int before = (f == Format.RIGHT) ? pad : (f == Format.CENTER) ? pad / 2 : 0;
			appendSpaces(sb, before);
			sb.append(row);
			appendSpaces(sb, pad - before);
			sb.append(newLine);
		}
		return sb.toString();
	}

	private static void appendSpaces(StringBuilder sb, int count) {
		for (int i = 0; i < count; i++)
			sb.append(' ');
	}

	/**
	 * Cuts the text into pieces of at most width characters; a null or empty text gives an empty
	 * list.
	 */
	public static List<String> splitString(String text, int width) {
		List<String> list = new ArrayList<String>();
		if (text != null) {
			for (int i = 0; i < text.length(); i += width)
				list.add(text.substring(i, Math.min(text.length(), i + width)));
		}
		return list;
	}

	/**
	 * Parses "K=v|K=v" (pairSep and kvSep are regular expressions). Only the first kvSep of a pair
	 * splits it, so a value may hold kvSep. Empty pairs are skipped; a pair without kvSep or with
	 * an empty key, and a null input, throw.
	 */
	public static Map<String, String> parseInputStringToMap(String in, String pairSep, String kvSep) throws BadInputException {
		if (in == null)
			throw new BadInputException();
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : in.split(pairSep)) {
			if (pair.length() == 0)
				continue;
			String[] kv = pair.split(kvSep, 2);
			if (kv.length != 2 || kv[0].length() == 0)
				throw new BadInputException();
			map.put(kv[0], kv[1]);
		}
		return map;
	}

	/**
	 * Decimal text ("12.5" or "12,5") to whole hundredths ("1250"); empty or unreadable text gives
	 * "0".
	 */
	public static String convertAmount(String amount) {
		try {
			BigDecimal value = new BigDecimal(amount.trim().replace(',', '.'));
			return value.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toBigIntegerExact().toString();
		} catch (RuntimeException e) {
			return "0";
		}
	}

	/**
	 * The code of the terminal's currency of that name (case ignored), or null.
	 */
	public static String locateCurrencyCode(String name) {
		if (name != null && General.myCurrencies != null) {
			for (General.MyCurrency cur : General.myCurrencies) {
				if (cur.curName.equalsIgnoreCase(name))
					return cur.curCode;
			}
		}
		return null;
	}

	/**
	 * The transaction receipt of Transaction.toMap() as HTML: the whole page when fullHtml, else the
	 * part to put inside a page's body.
	 */
	public static String createMailBodyRcptTrx(Map<String, String> map, boolean fullHtml) throws BadInputException {
		return toHtml(rcptTrxRows(map), fullHtml);
	}

	/**
	 * The closure of Closure.toMap() as HTML, with the note as a last row when it is not null.
	 */
	public static String createMailBodyRcptCls(Map<String, String> map, boolean fullHtml, String note) throws BadInputException {
		List<String> rows = rcptClsRows(map);
		if (note != null)
			rows.add(note);
		return toHtml(rows, fullHtml);
	}

	/**
	 * The transaction receipt of Transaction.toMap() as SMS text, one row a line.
	 */
	public static String createSMSRcptTrx(Map<String, String> map) throws BadInputException {
		StringBuilder sb = new StringBuilder();
		for (String row : rcptTrxRows(map)) {
			if (row != null)
				sb.append(row).append("\n");
		}
		return sb.toString().trim();
	}

	private static String toHtml(List<String> rows, boolean fullHtml) {
		StringBuilder sb = new StringBuilder();
		if (fullHtml)
			sb.append("<html>\n<head><meta charset=\"UTF-8\"></head>\n<body>\n");
		sb.append("<div style=\"font-family:monospace;text-align:center\">\n");
		for (String row : rows) {
			if (row == null)
				sb.append("<hr />\n");
			else
				sb.append(escape(row)).append("<br />\n");
		}
		sb.append("</div>\n");
		if (fullHtml)
			sb.append("</body>\n</html>\n");
		return sb.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void require(Map<String, String> map, String... keys) throws BadInputException {
		for (String key : keys) {
			if (map.get(key) == null)
				throw new BadInputException();
		}
	}

	/** MERCHLOC1, MERCHLOC2, ... up to the first missing one. */
	private static void addMerchLocs(List<String> rows, Map<String, String> map) {
		for (int i = 1; map.containsKey("MERCHLOC" + i); i++)
			rows.add(map.get("MERCHLOC" + i));
	}

	/** Hundredths "12345" as "123,45". */
	private static String hundredths(String value) {
		return new BigDecimal(value.trim()).movePointLeft(2).setScale(2).toPlainString().replace('.', ',');
	}

	/**
	 * The rows of Transaction.toAsciiString, a null row standing for its separator line.
	 */
	private static List<String> rcptTrxRows(Map<String, String> map) throws BadInputException {
		require(map, "TERMID", "TRANSDATE", "TRANSTIME", "TRANSID", "BATCH", "OPERATION", "AMOUNT", "RESULTTEXT");
		List<String> rows = new ArrayList<String>();
		String currency = map.get("CURRENCY") != null ? map.get("CURRENCY") : "CZK";
		String extra = map.get("EXTRAAMOUNT");
		try {
			if (extra != null && Integer.parseInt(extra) != 0) {
				DecimalFormat df = new DecimalFormat("#.##");
				DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
				symbols.setDecimalSeparator(',');
				df.setDecimalFormatSymbols(symbols);
				BigDecimal dExtra = new BigDecimal(extra).movePointLeft(2);
				BigDecimal dAmount = new BigDecimal(map.get("AMOUNT").replace(',', '.'));
				rows.add("Cena jízdy: " + df.format(dAmount.subtract(dExtra)) + " " + currency);
				rows.add("Ostatní náklady: " + df.format(dExtra) + " " + currency);
				rows.add("Celková cena: " + df.format(dAmount) + " " + currency);
				rows.add(null);
			}
		} catch (NumberFormatException e) {
			throw new BadInputException();
		}
		rows.add(map.get("TRANSDATE") + " " + map.get("TRANSTIME") + " " + map.get("TRANSID"));
		addMerchLocs(rows, map);
		rows.add(map.get("MERCHID") == null ? map.get("TERMID") : map.get("TERMID") + " - " + map.get("MERCHID"));
		rows.add(null);
		rows.add(map.get("OPERATION") + " - " + map.get("RESULTTEXT"));
		rows.add(currency + " " + map.get("AMOUNT"));
		if (map.get("CARDPAN") != null && map.get("PANINPUT") != null)
			rows.add(map.get("CARDPAN") + " (" + (map.get("PANINPUTSPEC") != null ? map.get("PANINPUTSPEC") : map.get("PANINPUT")) + ")");
		if (map.get("AID") != null && map.get("CARDNAME") != null)
			rows.add(map.get("AID") + " " + map.get("CARDNAME"));
		else if (map.get("AID") != null || map.get("CARDNAME") != null)
			rows.add(map.get("AID") != null ? map.get("AID") : map.get("CARDNAME"));
		if (map.get("PROXPAYTEXT") != null)
			rows.add(map.get("PROXPAYTEXT"));
		if (map.get("AMEXTRXID") != null)
			rows.add("Transakce číslo: " + map.get("AMEXTRXID"));
		if (map.get("CRYPTOGRAM") != null)
			rows.add(map.get("CRYPTOGRAM"));
		if (map.get("AUTHCODE") != null)
			rows.add("Autorizační kód: " + map.get("AUTHCODE"));
		if (map.get("INVOICENUM") != null)
			rows.add("Var. sym.: " + map.get("INVOICENUM"));
		if (map.get("PINSTATE") != null)
			rows.add(map.get("PINSTATE"));
		if (map.get("DECLARATION") != null)
			rows.add(map.get("DECLARATION"));
		return rows;
	}

	/**
	 * The rows of Closure.toAsciiString, a null row standing for its separator line.
	 */
	private static List<String> rcptClsRows(Map<String, String> map) throws BadInputException {
		require(map, "TERMID", "MERCHID", "TRANSDATE", "TRANSTIME", "BATCHNUM", "SUMHOST", "SUMPOS");
		List<String> rows = new ArrayList<String>();
		rows.add(map.get("TRANSDATE") + " " + map.get("TRANSTIME"));
		addMerchLocs(rows, map);
		rows.add(map.get("TERMID") + " - " + map.get("MERCHID"));
		rows.add("UZÁVĚRKA");
		rows.add("Součet HOST: " + map.get("SUMHOST"));
		rows.add("Součet POS: " + map.get("SUMPOS"));
		rows.add("Dávka č.:" + map.get("BATCHNUM"));
		try {
			if (Integer.parseInt(map.get("SUMPOS")) != 0) {
				rows.add(null);
				if (map.get("SUMCUR1") == null) {
					rows.add("Součet CZK: " + hundredths(map.get("SUMPOS")));
				} else {
					for (int i = 1; map.containsKey("SUMCUR" + i); i++) {
						if (Integer.parseInt(map.get("SUMCUR" + i)) != 0)
							rows.add("Součet " + map.get("SUMNAME" + i) + ": " + hundredths(map.get("SUMCUR" + i)));
					}
				}
			}
		} catch (NumberFormatException e) {
			throw new BadInputException();
		}
		return rows;
	}
}
