/*
 * Plain JUnit tests without Robolectric for MyUtils: row padding and wrapping, pipe-separated
 * answer parsing, exact amount conversion, and currency code lookup.
 */
package cz.alnolix.ingpcl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cz.alnolix.ingpcl.BadInputException;
import cz.alnolix.ingpcl.utils.MyUtils.Format;

import java.util.Map;

import org.junit.Test;

public class MyUtilsTest {

	@Test
	public void formatStrPadsAndWrapsRows() {
		assertEquals("ab   \n", MyUtils.formatStr("ab", Format.LEFT, 5, "\n"));
		assertEquals("   ab\r", MyUtils.formatStr("ab", Format.RIGHT, 5, "\r"));
		// Three spare spaces are split as one on the left and two on the right.
		assertEquals(" ab  |", MyUtils.formatStr("ab", Format.CENTER, 5, "|"));
		// Longer text wraps: "1234567" fills "12345", then "67" is right-aligned in a new row, and
		// each row gets the terminator.
		assertEquals("12345|   67|", MyUtils.formatStr("1234567", Format.RIGHT, 5, "|"));
		// Empty text still gives one blank row.
		assertEquals("     |", MyUtils.formatStr("", Format.LEFT, 5, "|"));
	}

	@Test
	public void parseInputStringToMapKeepsEqualsInValues() throws BadInputException {
		// The separator is a regex, so '|' is escaped. Only the first '=' splits a pair, the empty
		// "||" segment is skipped, and "AUTHCODE=" keeps an empty value.
		Map<String, String> map = MyUtils.parseInputStringToMap("TERMID=T1|ADDTEXT01=a=b||AUTHCODE=|", "\\|", "=");
		assertEquals(3, map.size());
		assertEquals("T1", map.get("TERMID"));
		assertEquals("a=b", map.get("ADDTEXT01"));
		assertEquals("", map.get("AUTHCODE"));
	}

	@Test
	public void parseInputStringToMapRejectsNullAndMalformed() {
		// null input, a pair without '=', and an empty key.
		for (String in : new String[] { null, "TERMID=T1|ahoj", "=x" }) {
			try {
				MyUtils.parseInputStringToMap(in, "\\|", "=");
				fail(in);
			} catch (BadInputException e) {
			}
		}
	}

	@Test
	public void convertAmountIsExact() {
		// Results are minor-unit strings, with dot or comma accepted. 0.29 is where a double
		// multiplied by 100 gives 28.999999999999996, so truncating it would give 28.
		assertEquals("29", MyUtils.convertAmount("0.29"));
		assertEquals("29", MyUtils.convertAmount("0,29"));
		assertEquals("1250", MyUtils.convertAmount("12.5"));
		assertEquals("1200", MyUtils.convertAmount("12"));
		assertEquals("100000", MyUtils.convertAmount("1000.00"));
		assertEquals("0", MyUtils.convertAmount(""));
		assertEquals("0", MyUtils.convertAmount(null));
	}

	@Test
	public void locateCurrencyCodeIgnoresCase() {
		// Lookup ignores case; an unknown code gives null.
		assertEquals("203", MyUtils.locateCurrencyCode("czk"));
		assertNull(MyUtils.locateCurrencyCode("XYZ"));
	}
}
