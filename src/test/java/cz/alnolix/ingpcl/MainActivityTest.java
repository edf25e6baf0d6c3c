/*
 * Tests the main screen reached with a connected terminal: its buttons open sale, closure, archive
 * and settings, logout returns to login and finishes the screen, and a RESULT_END answer from
 * settings also finishes it.
 */
package cz.alnolix.ingpcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.alnolix.mposservice.R;
import standins.Phone;
import standins.Waits;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		new Phone();
		// Every test starts from a main screen whose sell button is already enabled.
		main = Screens.mainConnected();
	}

	@Test
	public void mainScreenReachesSellClosureArchiveSettingsAndLogout() {
		Screens.click(main, R.string.buttonSell);
		// the terminal's capabilities are read first, then the sale opens
		assertTrue(Waits.until(() -> SellActivity.class.getName().equals(Screens.started()), 10000));
		Screens.click(main, R.string.buttonClosure);
		// The closure intent is read directly rather than through Screens.started, so its
		// flag_send extra can be checked.
		Intent closure = shadowOf(main).getNextStartedActivity();
		assertEquals(ClosureActivity.class.getName(), closure.getComponent().getClassName());
		assertTrue(closure.getBooleanExtra("flag_send", false));
		Screens.click(main, R.string.buttonArchive);
		assertEquals(ArchiveMainActivity.class.getName(), Screens.started());
		Screens.click(main, R.string.settings);
		assertEquals(ConfigurationActivity.class.getName(), Screens.started());

		shadowOf(main).clickMenuItem(R.id.logout);
		assertEquals(LoginActivity.class.getName(), Screens.started());
		assertTrue(main.isFinishing());
	}

	@Test
	public void clearingAllInSettingsEndsTheMainScreen() {
		Screens.click(main, R.string.settings);
		// Answers the settings screen's start request with RESULT_END, as if settings had finished
		// that way.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), MainActivity.RESULT_END, new Intent());
		assertTrue(main.isFinishing());
	}
}
