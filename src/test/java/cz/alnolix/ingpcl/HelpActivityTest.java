/*
 * Checks the help screen: each of the three help buttons opens a page that starts with its own
 * title and has no leftover markup, and the two call buttons start dial intents with fixed
 * numbers. Buttons are found by the text they show through Screens.click, and each opened page is
 * read back with Screens.next.
 */
package cz.alnolix.ingpcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.alnolix.mposservice.R;
import standins.Phone;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Test
	public void helpPagesAreShownAndHelpLinesDialled() throws Exception {
		new Phone();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// buttons[i] and titles[i] are paired by index, so both arrays must keep the same length
		// and order.
		int[] buttons = { R.string.helpTermBtn, R.string.helpAppBtn, R.string.helpPairBtn };
		String[] titles = { "Platební terminál", "Aplikace mPOS", "Párování terminálu" };
		for (int i = 0; i < buttons.length; i++) {
			Screens.click(help, buttons[i]);
			HelpShowActivity page = Screens.next(HelpShowActivity.class).get();
			String text = ((TextView) page.findViewById(R.id.helptxt)).getText().toString();
			assertTrue(text, text.startsWith(titles[i]) && !text.contains("<"));
		}

		Screens.click(help, R.string.helpCallTechBtn);
		// getNextStartedActivity takes the intent off the queue, so the check after the second
		// click sees only that click's intent.
		Intent dial = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+420555010002", dial.getDataString());
		Screens.click(help, R.string.helpCallPayBtn);
		assertEquals("tel:+420555010001", shadowOf(help).getNextStartedActivity().getDataString());
	}
}
