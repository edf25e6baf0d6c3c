/*
 * Goes from the connected main screen through settings to the initialization screen, waits up to
 * ten seconds for its output to equal the textIniInfo string, and then checks that the progress
 * dialog is closed.
 */
package cz.alnolix.ingpcl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.alnolix.mposservice.R;
import standins.Phone;
import standins.Waits;

@RunWith(RobolectricTestRunner.class)
public class InitializationActivityTest {

	@Test
	public void initialisationFromSettingsShowsTheTerminalsAnswer() throws Exception {
		new Phone();
		Screens.click(Screens.mainConnected(), R.string.settings);
		Screens.click(Screens.next(ConfigurationActivity.class).get(), R.string.buttonInitialization);
		InitializationActivity init = Screens.next(InitializationActivity.class).get();
		TextView output = init.findViewById(R.id.textInitializationOutput);
		String ok = init.getString(R.string.textIniInfo);
		// output.getText() is read again on every check, so text set after the screen opens is
		// still seen, and contentEquals compares characters whatever CharSequence type the view
		// holds.
		assertTrue(Waits.until(() -> ok.contentEquals(output.getText()), 10000));
		assertFalse(init.progressDialog.isShowing());
	}
}
