/*
 * Tests the device selection screen opened from login with app_auto set. Picking a terminal,
 * taximeter and printer and pressing OK opens the main screen, which shows all three connected. OK
 * stays disabled until every device type is chosen or marked as not wanted, and it still works
 * after the service connection drops. pick() opens a tab and clicks the list entry whose label
 * ends with the address.
 */
package cz.alnolix.ingpcl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cz.alnolix.ingpcl.utils.Preferences;
import cz.alnolix.mposservice.R;
import standins.Phone;
import standins.Waits;

@RunWith(RobolectricTestRunner.class)
public class SelectCompanionActivityTest {

	/**
	 * The controller is kept, not just the activity, so a test can destroy the screen after the
	 * main screen has opened.
	 */
	private ActivityController<SelectCompanionActivity> select;

	@Before
	public void setUp() throws Exception {
		new Phone();
		// The same extra that login passes when it opens this screen.
		Intent fromLogin = new Intent(RuntimeEnvironment.getApplication(), SelectCompanionActivity.class).putExtra("app_auto", true);
		select = Robolectric.buildActivity(SelectCompanionActivity.class, fromLogin).setup();
		// Each test starts only once the terminal list holds exactly one entry.
		assertTrue(Waits.until(() -> group(R.id.optionCompsRadioGroup).getChildCount() == 1, 5000));
	}

	private RadioGroup group(int id) {
		return select.get().findViewById(id);
	}

	/** Opens the tab and checks the device of that address in it. */
	private void pick(int tab, int group, String address) {
		((TabHost) select.get().findViewById(R.id.tabHost1)).setCurrentTab(tab);
		RadioGroup g = group(group);
		for (int i = 0; i < g.getChildCount(); i++) {
			// Entries are matched by the end of their label, so the address must be the label's
			// last part.
			if (((TextView) g.getChildAt(i)).getText().toString().endsWith(address)) {
				g.getChildAt(i).performClick();
				return;
			}
		}
		// Fails the test when no entry ends with that address.
		throw new AssertionError(address + " not listed");
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void pickedTerminalTaximeterAndPrinterAreShownConnectedOnTheMainScreen() {
		pick(0, R.id.optionCompsRadioGroup, Phone.TERMINAL);
		pick(1, R.id.optionTaxisRadioGroup, Phone.TAXIMETER);
		pick(2, R.id.optionTpdsRadioGroup, Phone.HALE_PRINTER);
		// OK must finish the selection screen and start the main screen.
		Screens.click(select.get(), R.string.buttonOK);
		assertTrue(select.get().isFinishing());

		MainActivity main = Screens.next(MainActivity.class).get();
		// The selection screen is destroyed only after the main screen exists, as when one screen
		// replaces another.
		select.destroy();
		String con = main.getString(R.string.txtTmCon);
		// The terminal line must read exactly "iCT250 " plus the connected text and a full stop;
		// the taximeter and printer lines need only end with their connected text.
		assertTrue(Waits.until(() -> text(main, R.id.text_tm).equals("iCT250 " + con + ".")
				&& text(main, R.id.text_taxi).endsWith(con + ".")
				&& text(main, R.id.text_tpd).endsWith(main.getString(R.string.txtTPDCon) + "."), 10000));
		assertTrue(main.findViewById(R.id.button_sell).isEnabled());
		assertTrue(text(main, R.id.text_inet).startsWith(main.getString(R.string.txtNet)));
	}

	@Test
	public void okWaitsForEveryChosenDeviceUnlessNoneIsWanted() {
		pick(0, R.id.optionCompsRadioGroup, Phone.TERMINAL);
		// With only a terminal picked, OK stays disabled until the taximeter and printer are
		// chosen or marked as not wanted.
		assertFalse(select.get().findViewById(R.id.buttonOK).isEnabled());
		((CheckBox) select.get().findViewById(R.id.optionNoTaxisCheck)).setChecked(true);
		((CheckBox) select.get().findViewById(R.id.optionNoTpdsCheck)).setChecked(true);
		assertTrue(select.get().findViewById(R.id.buttonOK).isEnabled());
		// the service connection drops before OK
		select.get().activityUnbindService();
		Screens.click(select.get(), R.string.buttonOK);
		// The default passed is true, so this fails unless taxi-use was actually stored as false.
		assertFalse(new Preferences(select.get()).getPrefBool("taxi-use", true));
		Screens.next(MainActivity.class);
	}
}
