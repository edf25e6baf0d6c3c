/*
 * Robolectric tests for ConfigurationActivity. setUp creates a Phone and stores a POS id. settings
 * builds the activity and waits up to two seconds for IngCZService to appear in ShadowServiceHost.
 * answer fills the newest alert dialog, presses a button and idles the main looper. The tests
 * cover changing the password, clearing the archive, clearing everything, toggling invoice input,
 * and opening peripherals, initialisation and help.
 */
package cz.alnolix.ingpcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.ingpcl.utils.Preferences;
import cz.alnolix.mposservice.R;
import standins.Phone;
import standins.ShadowServiceHost;
import standins.Waits;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

	private Preferences pref;

	@Before
	public void setUp() throws Exception {
		new Phone();
		pref = new Preferences(RuntimeEnvironment.getApplication());
		pref.setPrefString("posid", "12345678");
	}

	private static ConfigurationActivity settings() {
		ConfigurationActivity conf = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
		Waits.until(() -> ShadowServiceHost.service(IngCZService.class) != null, 2000);
		return conf;
	}

	/** Fills the dialog's fields in order and presses its button. */
	private static void answer(int button, int[] fields, String... values) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < fields.length; i++) {
			((EditText) dialog.findViewById(fields[i])).setText(values[i]);
		}
		dialog.getButton(button).performClick();
		// Idling runs the work that the click posted, so toasts, preferences and started
		// activities are settled before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void passwordIsChangedOnlyWithTheCurrentOneAndAMatchingRepeat() {
		ConfigurationActivity conf = settings();
		int[] fields = { R.id.cur_pass, R.id.new_pass, R.id.new_pass_ver };
		Screens.click(conf, R.string.setPass);
		// In these dialogs the negative button submits; a wrong current password of 1111 yields
		// the loginErr toast.
		answer(AlertDialog.BUTTON_NEGATIVE, fields, "1111", "5678", "5678");
		assertEquals(conf.getString(R.string.loginErr), ShadowToast.getTextOfLatestToast());
		Screens.click(conf, R.string.setPass);
		answer(AlertDialog.BUTTON_NEGATIVE, fields, "1234", "5678", "5679");
		// A repeat that doesn't match leaves pass unchanged, read here with 1234 as the default.
		assertEquals("1234", pref.getPrefString("pass", "1234"));
		Screens.click(conf, R.string.setPass);
		answer(AlertDialog.BUTTON_NEGATIVE, fields, "1234", "5678", "5678");
		// The correct current password and a matching repeat store 5678 and show passInfo.
		assertEquals(conf.getString(R.string.passInfo), ShadowToast.getTextOfLatestToast());
		assertEquals("5678", pref.getPrefString("pass", "1234"));
	}

	@Test
	public void clearingTheArchiveEmptiesItAndKeepsTheSettings() throws Exception {
		Screens.storeSaleAndClosure();
		ConfigurationActivity conf = settings();
		IngCZService service = ShadowServiceHost.service(IngCZService.class);
		Screens.click(conf, R.string.setClrArch);
		// The positive button here cancels: the stored sale is still listed afterwards.
		answer(AlertDialog.BUTTON_POSITIVE, new int[0]);
		assertEquals(1, service.getTrxAll().size());
		Screens.click(conf, R.string.setClrArch);
		answer(AlertDialog.BUTTON_NEGATIVE, new int[0]);
		assertEquals(conf.getString(R.string.archClrInfo), ShadowToast.getTextOfLatestToast());
		// Both the transaction and closure lists are emptied, while the POS id preference
		// survives.
		assertTrue(service.getTrxAll().isEmpty() && service.getClsAll().isEmpty());
		assertEquals("12345678", pref.getPrefString("posid", null));
	}

	@Test
	public void clearingAllNeedsThePasswordAndRestartsAtTheSplashScreen() throws Exception {
		Screens.storeSaleAndClosure();
		ConfigurationActivity conf = settings();
		Screens.click(conf, R.string.setClrAll);
		// 4321 is not the current password, so nothing is cleared and the activity stays open.
		answer(AlertDialog.BUTTON_NEGATIVE, new int[] { R.id.allclr_pass }, "4321");
		assertEquals(conf.getString(R.string.loginErr), ShadowToast.getTextOfLatestToast());
		assertFalse(conf.isFinishing());

		Screens.click(conf, R.string.setClrAll);
		answer(AlertDialog.BUTTON_NEGATIVE, new int[] { R.id.allclr_pass }, "1234");
		// The correct password clears the preferences and the stored data, starts SplashScreen and
		// finishes with RESULT_END.
		assertEquals(SplashScreen.class.getName(), Screens.started());
		assertEquals(MainActivity.RESULT_END, shadowOf(conf).getResultCode());
		assertTrue(conf.isFinishing());
		assertNull(pref.getPrefString("posid", null));
		assertTrue(ShadowServiceHost.service(IngCZService.class).getTrxAll().isEmpty());
	}

	@Test
	public void invoiceInputIsToggled() {
		ConfigurationActivity conf = settings();
		CheckedTextView invoice = conf.findViewById(R.id.set_invoice);
		invoice.performClick();
		// Each click flips both the check mark and the invoice-input preference together.
		assertTrue(invoice.isChecked() && pref.getPrefBool("invoice-input", false));
		invoice.performClick();
		assertFalse(invoice.isChecked() || pref.getPrefBool("invoice-input", false));
	}

	@Test
	public void settingsReachPeripheralsInitialisationAndHelp() throws Exception {
		// Opened from the main screen given by Screens.mainConnected, the initialisation button is
		// enabled, unlike when the activity is built directly as in the last test.
		Screens.click(Screens.mainConnected(), R.string.settings);
		ConfigurationActivity conf = Screens.next(ConfigurationActivity.class).get();
		assertTrue(conf.findViewById(R.id.button_initialization).isEnabled());

		Screens.click(conf, R.string.setBTPer);
		Intent peripherals = shadowOf(conf).getNextStartedActivity();
		assertEquals(SelectCompanionActivity.class.getName(), peripherals.getComponent().getClassName());
		// The settings extra marks that the peripheral list was opened from configuration.
		assertTrue(peripherals.getBooleanExtra("settings", false));
		Screens.click(conf, R.string.buttonInitialization);
		assertEquals(InitializationActivity.class.getName(), Screens.started());
		Screens.click(conf, R.string.help);
		assertEquals(HelpActivity.class.getName(), Screens.started());
	}

	@Test
	public void initialisationIsOffWhileTheTerminalIsNotConnected() {
		assertFalse(settings().findViewById(R.id.button_initialization).isEnabled());
	}
}
