/*
 * Drives the taxi screens as a user would. The setup puts the selected terminal, taximeter and
 * printer into General's static fields, activates the terminal companion and starts MainActivity.
 * It then waits until both devices show as connected and Sell is enabled, and takes the running
 * IngCZService. Trips are pushed from phone.taximeter and stored by the service. next() follows
 * each activity start, building the started activity from its recorded intent, since Robolectric
 * records starts without launching them. Notification taps are checked the same way, by building
 * the activity from the saved intent.
 */
package cz.alnolix.ingpcl.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolix.pclutilities.PclUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cz.alnolix.ingpcl.MainActivity;
import cz.alnolix.ingpcl.TransactionActivity;
import cz.alnolix.ingpcl.db.InternalTripData;
import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.mposservice.R;
import standins.HaleTaximeter;
import standins.Phone;
import standins.ShadowServiceHost;
import standins.Waits;

/** Trips from the taximeter stand-in: their list, notification and payment by cash or by card. */
@RunWith(RobolectricTestRunner.class)
public class TaxiTripTest {

	private Application app;
	private Phone phone;
	private IngCZService service;
	private MainActivity main;

	/** What login and terminal selection leave behind, then the main screen with the HALE devices connected. */
	@Before
	public void mainScreen() {
		app = RuntimeEnvironment.getApplication();
		phone = new Phone();
		new PclUtilities(app, app.getPackageName(), "pairing_addr.txt").ActivateCompanion(Phone.TERMINAL);
		General.makeDefault();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		General.selectedBTCompanion = adapter.getRemoteDevice(Phone.TERMINAL);
		General.selectedTaximeter = adapter.getRemoteDevice(Phone.TAXIMETER);
		General.selectedTpd = adapter.getRemoteDevice(Phone.HALE_PRINTER);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// as the user sees it: taximeter and printer connected, Sell enabled once the terminal is
		assertTrue(Waits.until(() -> shows(R.id.text_taxi, R.string.txtTaxCon) && shows(R.id.text_tpd, R.string.txtTPDCon)
				&& main.findViewById(R.id.button_sell).isEnabled(), 15000));
		Waits.until(() -> false, 1500); // the reader's transmit power exchange that follows
		service = ShadowServiceHost.service(IngCZService.class);
	}

	private boolean shows(int view, int text) {
		// Checks containment, so the view may show more than the expected string.
		return ((TextView) main.findViewById(view)).getText().toString().contains(main.getString(text));
	}

	private List<InternalTripData> trips(int count, int fare) throws Exception {
		// In the checks below, fare 180 is listed as 200 CZK and fare 480 is paid as 500: 20 above
		// the fare both times.
		assertTrue(phone.taximeter.push(HaleTaximeter.tripRecord(count, 9, 15, 1000, 9, 40, 1234, fare, 20, fare, 0)));
		// count is the total number of stored trips expected after this push, not the number
		// added: trips(1, …) then trips(2, …) leaves two.
		assertTrue(Waits.until(() -> service.getTdsAll().size() == count, 5000));
		return service.getTdsAll();
	}

	private static <T extends Activity> T next(Class<T> type) {
		// peek does not consume the intent, so the wait can poll. getNextStartedActivity then
		// removes it, so the next call sees the following start.
		assertTrue(Waits.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Built from the recorded intent so that its extras reach the activity.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		Waits.until(() -> false, 300);
		return activity;
	}

	/** The rows of the trip list: each row's info and state texts. */
	private static ViewGroup rows(TripDataListActivity list) {
		return (ViewGroup) list.findViewById(R.id.wrapArchive);
	}

	private static String state(ViewGroup rows, int i) {
		return ((TextView) rows.getChildAt(i).findViewById(R.id.trip_state)).getText().toString();
	}

	@Test
	public void tripFromTaximeterIsListedAsNewAndItsNotificationOpensTheList() throws Exception {
		List<InternalTripData> stored = trips(1, 180);
		assertTrue(stored.get(0).isProcessable());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Waits.until(() -> shadowOf(nm).getAllNotifications().size() == 1, 2000));
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		// getSavedIntent returns the intent wrapped in the notification's PendingIntent.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TripDataListActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(Phone.TAXIMETER, tap.getStringExtra(TripDataListActivity.TAXI_MAC));

		TripDataListActivity list = Robolectric.buildActivity(TripDataListActivity.class, tap).setup().get();
		assertTrue(Waits.until(() -> rows(list).getChildCount() == 1, 2000));
		assertTrue(General.isFromNotify);
		// A new trip has an empty state text, unlike the CASH and CARD rows later.
		assertEquals("", state(rows(list), 0));
		assertTrue(((TextView) rows(list).getChildAt(0).findViewById(R.id.trip_info)).getText().toString().startsWith("Price: 200 CZK"));

		// tapped after the app's process was gone: the selection comes back from the notification
		General.isInitialized = false;
		General.selectedTaximeter = General.selectedTpd = General.selectedBTCompanion = null;
		Robolectric.buildActivity(TripDataListActivity.class, tap).setup();
		assertEquals(Phone.TERMINAL, General.selectedBTCompanion.getAddress());
		assertEquals(Phone.TAXIMETER, General.selectedTaximeter.getAddress());
		assertEquals(Phone.HALE_PRINTER, General.selectedTpd.getAddress());
	}

	@Test
	public void sellListsTripsPaidByCashOrByCardWithAnExtra() throws Exception {
		trips(1, 180);
		trips(2, 480);

		main.findViewById(R.id.button_sell).performClick();
		TripDataListActivity list = next(TripDataListActivity.class);
		assertEquals(2, rows(list).getChildCount());

		rows(list).getChildAt(0).performClick();
		TripDataShowActivity show = next(TripDataShowActivity.class);
		assertTrue(((TextView) show.findViewById(R.id.innerTripData)).getText().toString().contains("Trip status = NEW"));
		show.findViewById(R.id.buCash).performClick();
		// Paying cash finishes the detail screen at once.
		assertTrue(show.isFinishing());

		rows(list).getChildAt(1).performClick();
		show = next(TripDataShowActivity.class);
		show.findViewById(R.id.buCard).performClick();
		TripExtraActivity extra = next(TripExtraActivity.class);
		((EditText) extra.findViewById(R.id.tripextraamount)).setText("12.5");
		button(extra, R.string.buttonPay).performClick();
		next(TransactionActivity.class);
		assertTrue(Waits.until(() -> service.getTdsAll().get(1).statusToString().equals("CARD"), 10000));
		// the terminal's answer gives back the amount it received: fare 500 plus the extra 12.50
		assertEquals("512,50", service.getTrxAll().get(0).getAmount());

		main.findViewById(R.id.button_sell).performClick();
		list = next(TripDataListActivity.class);
		assertEquals("CASH", state(rows(list), 0));
		assertEquals("CARD", state(rows(list), 1));
		rows(list).getChildAt(0).performClick();
		show = next(TripDataShowActivity.class);
		// Once a trip is paid, neither payment button is enabled.
		assertFalse(show.findViewById(R.id.buCash).isEnabled() || show.findViewById(R.id.buCard).isEnabled());
	}

	private static View button(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches text containing the string, ignoring case; get(0) throws when
		// nothing matches.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}
}
