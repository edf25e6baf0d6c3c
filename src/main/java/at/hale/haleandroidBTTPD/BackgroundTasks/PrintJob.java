/*
 * Collects text for one print job and turns it into a queue of int codes for a printer. Text added
 * with printString is converted by toPrintable in one of two ways: through a given Charset, or,
 * when the charset is null, one char at a time through checkTpdCharCode. Both paths end with
 * appendSpace carriage returns. printBytes instead keeps a ready-made byte array and sets the
 * printBytes flag, which toPrintable does not read, so whichever of the two calls came last
 * decides the flag.
 */
package at.hale.haleandroidBTTPD.BackgroundTasks;

import java.nio.charset.Charset;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PrintJob {

	public final long jobnumber;
	public final long jobgroup;
	/**
	 * Holds the array reference passed to printBytes as given; toPrintable never reads it.
	 */
	public byte[] bytesToPrint;
	/**
	 * Set to true by printBytes and back to false by printString, so it reflects only the most
	 * recent of those two calls.
	 */
	public Boolean printBytes;

	/**
	 * Accumulates every string passed to printString in call order; nothing in this class clears
	 * it.
	 */
	private final StringBuilder m_printQueue = new StringBuilder();
	/**
	 * Number of carriage returns toPrintable appends after the text; 4 unless changed, and zero or
	 * a negative value adds none.
	 */
	private int appendSpace;

	public PrintJob() {
		jobnumber = 0;
		jobgroup = 0;
		printBytes = false;
		appendSpace = 4;
	}

	public PrintJob(long number, long _jobgroup) {
		jobnumber = number;
		jobgroup = _jobgroup;
		printBytes = false;
		appendSpace = 4;
	}

	public void SetAppendSpace(int newAppendSpace) {
		appendSpace = newAppendSpace;
	}

	public int GetAppendSpace() {
		return appendSpace;
	}

	/**
	 * Appends rather than replaces, so repeated calls build one text; "AB" followed by "C" prints
	 * "ABC".
	 */
	public void printString(String s) {
		m_printQueue.append(s);
		printBytes = false;
	}

	/**
	 * Replaces any earlier array instead of adding to it.
	 */
	public void printBytes(byte[] tpdCharsetEncodedText) {
		bytesToPrint = tpdCharsetEncodedText;
		printBytes = true;
	}

	/**
	 * Builds a new queue from the whole accumulated text on each call, so the text is not consumed
	 * and a second call yields the same codes again.
	 */
	public Queue<Integer> toPrintable(Charset _charset) {
		Queue<Integer> printQueue = new ConcurrentLinkedQueue<Integer>();
		if (_charset != null) {
			// Each encoded byte is widened as a signed value, so bytes 0x80 to 0xFF enter the
			// queue as negative ints; byte 0xE9, for example, becomes -23.
			byte[] bytes = m_printQueue.toString().getBytes(_charset);
			for (byte b : bytes) {
				printQueue.add((int) b);
			}
		} else {

            // Without a charset every UTF-16 char is mapped on its own, so a character outside the
            // basic plane arrives as two surrogate chars and each becomes a space.
            int length = m_printQueue.length();
            char[] printChars = new char[length];
            m_printQueue.toString().getChars(0, length, printChars, 0);

            for (char c : printChars) {
                int character = checkTpdCharCode(c);
                printQueue.add(character);
            }
        }
		// Example: text "Hi" with appendSpace 4 and no charset gives 72, 105, 13, 13, 13, 13.
		for (int i = 0; i < appendSpace; i++) {
			printQueue.add((int) '\r');
		}
		return printQueue;
	}

	/**
	 * Returns a value from 0 to 0xFF for any char. The first switch keeps CR, ESC and printable
	 * ASCII from space to tilde unchanged and sends all other chars to space; the second then
	 * overrides that with the table. Example: 'A' stays 0x41, a line feed 0x0A becomes a space
	 * 0x20, and U+00E9 becomes 0x82.
	 */
	private static int checkTpdCharCode(char charCodeJava) {
        // Default for every char that neither switch handles, tab and line feed included.
        int retValue = (int)' ';

        switch (charCodeJava) {
            case 0x000D: retValue = charCodeJava; break;
            case 0x001B: retValue = charCodeJava; break;
            default:
                if ((charCodeJava >= ' ') && (charCodeJava <= '~'))
                    retValue = charCodeJava;
        }
        // Runs after the first switch and wins over it. Any non-ASCII char not listed stays a space.
        switch (charCodeJava) {
            // Each case maps exactly one char to one code between 0x7F and 0xFF; U+00FC gives 0x81
            // and U+2500 gives 0xC4.
            case 0x00D5: retValue = 0xE5; break;
            case 0x00A1: retValue = 0xBE; break;
            case 0x00A2: retValue = 0x9B; break;
            case 0x00A3: retValue = 0x9C; break;
            case 0x00A5: retValue = 0x9D; break;
            case 0x00A6: retValue = 0xDD; break;
            case 0x00A7: retValue = 0xF5; break;
            case 0x00A8: retValue = 0xF9; break;
            case 0x00A9: retValue = 0xFE; break;
            case 0x00AB: retValue = 0xAE; break;
            case 0x00AF: retValue = 0xEE; break;
            case 0x00B1: retValue = 0xF1; break;
            case 0x00B2: retValue = 0xFD; break;
            case 0x00B3: retValue = 0xFC; break;
            case 0x00B4: retValue = 0xEF; break;
            case 0x00B5: retValue = 0xE6; break;
            case 0x00B7: retValue = 0xFA; break;
            case 0x00B8: retValue = 0xCF; break;
            case 0x00B9: retValue = 0xFB; break;
            case 0x00BA: retValue = 0xF8; break;
            case 0x00BB: retValue = 0xAF; break;
            case 0x00BC: retValue = 0xAC; break;
            case 0x00BD: retValue = 0xAB; break;
            case 0x00BE: retValue = 0xF4; break;
            case 0x00BF: retValue = 0xBD; break;
            case 0x00C0: retValue = 0xC6; break;
            case 0x00C1: retValue = 0xB1; break;
            case 0x00C2: retValue = 0x9E; break;
            case 0x00C4: retValue = 0x8E; break;
            case 0x00C5: retValue = 0x8F; break;
            case 0x00C6: retValue = 0x91; break;
            case 0x00C7: retValue = 0xC7; break;
            case 0x00C8: retValue = 0xD4; break;
            case 0x00C9: retValue = 0x90; break;
            case 0x00CA: retValue = 0xD2; break;
            case 0x00CB: retValue = 0xD3; break;
            case 0x00CC: retValue = 0xDE; break;
            case 0x00CD: retValue = 0xB0; break;
            case 0x00CE: retValue = 0xD7; break;
            case 0x00CF: retValue = 0xD8; break;
            case 0x00D0: retValue = 0xD1; break;
            case 0x00D1: retValue = 0xA5; break;
            case 0x00D2: retValue = 0xE3; break;
            case 0x00D3: retValue = 0xA8; break;
            case 0x00D4: retValue = 0xE2; break;
            case 0x00D6: retValue = 0x99; break;
            case 0x00D8: retValue = 0xE9; break;
            case 0x00D9: retValue = 0xEB; break;
            case 0x00DA: retValue = 0xA9; break;
            case 0x00DB: retValue = 0xEA; break;
            case 0x00DC: retValue = 0x9A; break;
            case 0x00DD: retValue = 0xED; break;
            case 0x00DE: retValue = 0xE8; break;
            case 0x00DF: retValue = 0xE1; break;
            case 0x00E0: retValue = 0x85; break;
            case 0x00E1: retValue = 0xA0; break;
            case 0x00E2: retValue = 0x83; break;
            case 0x00E4: retValue = 0x84; break;
            case 0x00E5: retValue = 0x86; break;
            case 0x00E6: retValue = 0xE0; break;
            case 0x00E7: retValue = 0x87; break;
            case 0x00E8: retValue = 0x8A; break;
            case 0x00E9: retValue = 0x82; break;
            case 0x00EA: retValue = 0x88; break;
            case 0x00EB: retValue = 0x89; break;
            case 0x00EC: retValue = 0x8D; break;
            case 0x00ED: retValue = 0xA1; break;
            case 0x00EE: retValue = 0x8C; break;
            case 0x00EF: retValue = 0x8B; break;
            case 0x00F0: retValue = 0xD0; break;
            case 0x00F1: retValue = 0xA4; break;
            case 0x00F2: retValue = 0x95; break;
            case 0x00F3: retValue = 0xA2; break;
            case 0x00F4: retValue = 0x93; break;
            case 0x00F6: retValue = 0x94; break;
            case 0x00F7: retValue = 0xF6; break;
            case 0x00F8: retValue = 0xD6; break;
            case 0x00F9: retValue = 0x97; break;
            case 0x00FA: retValue = 0xA3; break;
            case 0x00FB: retValue = 0x96; break;
            case 0x00FC: retValue = 0x81; break;
            case 0x00FD: retValue = 0xEC; break;
            case 0x00FE: retValue = 0xE7; break;
            case 0x00FF: retValue = 0x98; break;
            case 0x0100: retValue = 0xB5; break;
            case 0x0112: retValue = 0xB7; break;
            case 0x0122: retValue = 0xBB; break;
            case 0x012A: retValue = 0xB8; break;
            case 0x0131: retValue = 0xD5; break;
            case 0x0136: retValue = 0xB9; break;
            case 0x0145: retValue = 0xBC; break;
            case 0x0150: retValue = 0xAA; break;
            case 0x0151: retValue = 0xA6; break;
            case 0x0170: retValue = 0xAD; break;
            case 0x0171: retValue = 0xA7; break;
            case 0x0192: retValue = 0x9F; break;
            case 0x02C7: retValue = 0xFF; break;
            case 0x02DB: retValue = 0x7F; break;
            case 0x03A3: retValue = 0xE4; break;
            case 0x20AC: retValue = 0x80; break;
            case 0x2248: retValue = 0xF7; break;
            case 0x2264: retValue = 0xF3; break;
            case 0x2265: retValue = 0xF2; break;
            case 0x2500: retValue = 0xC4; break;
            case 0x2502: retValue = 0xB3; break;
            case 0x250C: retValue = 0xDA; break;
            case 0x2510: retValue = 0xBF; break;
            case 0x2514: retValue = 0xC0; break;
            case 0x2518: retValue = 0xD9; break;
            case 0x251C: retValue = 0xC3; break;
            case 0x2524: retValue = 0xB4; break;
            case 0x252C: retValue = 0xC2; break;
            case 0x2534: retValue = 0xC1; break;
            case 0x253C: retValue = 0xC5; break;
            case 0x2550: retValue = 0xCD; break;
            case 0x2554: retValue = 0xC9; break;
            case 0x255A: retValue = 0xC8; break;
            case 0x2560: retValue = 0xCC; break;
            case 0x2566: retValue = 0xCB; break;
            case 0x2569: retValue = 0xCA; break;
            case 0x256C: retValue = 0xCE; break;
            case 0x2580: retValue = 0xDF; break;
            case 0x2584: retValue = 0xDC; break;
            case 0x2588: retValue = 0xDB; break;
            case 0x2593: retValue = 0xB2; break;
        }

        return retValue;
    }
}
