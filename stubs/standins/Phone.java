/*
 * Stand-in for the phone around the app, not part of the app: what its OS and its user do before
 * the app runs. Starts the app as a new process (Robolectric keeps the app's static fields from one
 * test to the next), grants the permissions a user would grant, switches Bluetooth on and bonds the
 * stand-in peers: a card terminal, a HALE taximeter, a HALE printer and a generic printer.
 */
package standins;

import android.Manifest;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import cz.alnolix.ingpcl.MainActivity;
import cz.alnolix.ingpcl.taxi.General;
import cz.alnolix.ingpcl.utils.Preferences;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {

	public static final String TERMINAL = "54:7F:54:10:20:30";
	public static final String TAXIMETER = "00:06:66:40:50:60";
	public static final String HALE_PRINTER = "00:06:66:70:80:90";
	public static final String PRINTER = "00:11:22:33:44:55";

	public final CardTerminal terminal = new CardTerminal("80012345");
	public final HaleTaximeter taximeter = new HaleTaximeter();
	public final HalePrinter halePrinter = new HalePrinter();
	public final EscPosPrinter printer = new EscPosPrinter();

	/** Prepares the phone: a new app process, permissions granted, Bluetooth on, the four peers bonded. */
	public Phone() {
		newProcess();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.SEND_SMS,
				Manifest.permission.POST_NOTIFICATIONS);
		BluetoothPeers.pair(TERMINAL, "iCT250", terminal);
		BluetoothPeers.pair(TAXIMETER, "HALE TAXIMETER", taximeter);
		BluetoothPeers.pair(HALE_PRINTER, "HALE TPD", halePrinter);
		BluetoothPeers.pair(PRINTER, "Printer", printer);
	}

	/** The app's static state as a new process has it: settings, device selection, task list. */
	private static void newProcess() {
		try {
			Field sp = Preferences.class.getDeclaredField("sp");
			sp.setAccessible(true);
			sp.set(null, null);
			Field tasks = MainActivity.class.getDeclaredField("listOfTasks");
			tasks.setAccessible(true);
			tasks.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		General.makeDefault();
	}
}
