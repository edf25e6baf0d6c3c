package cz.alnolix.ingpcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolix.pclutilities.PclUtilities;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import cz.alnolix.ingpcl.db.Closure;
import cz.alnolix.ingpcl.db.DatabaseHelper;
import cz.alnolix.ingpcl.db.Transaction;
import cz.alnolix.mposservice.R;
import standins.Phone;
import standins.Waits;

/** Test helper: following the screens the app opens. */
final class Screens {

	private Screens() {
	}

	/** The main screen as the terminal selection leaves it: the terminal activated and shown connected. */
	static MainActivity mainConnected() {
		Application app = RuntimeEnvironment.getApplication();
		new PclUtilities(app, app.getPackageName(), "pairing_addr.txt").ActivateCompanion(Phone.TERMINAL);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Waits.until(() -> main.findViewById(R.id.button_sell).isEnabled(), 10000));
		return main;
	}

	/** Stores a sale and a closure in the archive, as the terminal's answers are stored. */
	static void storeSaleAndClosure() throws Exception {
		DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		db.getTrxRuntimeDao().create(new Transaction("TERMID=T0000001|TRANSDATE=05/03/24|TRANSTIME=10:20:30|TRANSID=000042|"
				+ "BATCH=007|OPERATION=Prodej|TRANSTYPE=C|AMOUNT=12,50|CURRENCY=CZK|RESULTTEXT=SCHVALENO|"
				+ "AUTHCODE=A1B2C3|MERCHID=M01|MERCHLOC1=Obchod|CARDPAN=************1234|PANINPUT=C|CARDNAME=VISA|SGN=0|", 1, null));
		db.getClsRuntimeDao().create(new Closure("TERMID=T0000001|MERCHID=M01|MERCHLOC1=Obchod|TRANSDATE=05/03/24|"
				+ "TRANSTIME=20:00:00|BATCHNUM=007|SUMHOST=1250|SUMPOS=1250|SUMCUR1=1250|"));
		OpenHelperManager.releaseHelper();
	}

	/** Clicks the view of the screen that shows the given text, as a user does. */
	static void click(Activity screen, int text) {
		View v = find(screen.getWindow().getDecorView(), screen.getString(text));
		if (v == null) {
			throw new AssertionError("no view shows " + screen.getString(text));
		}
		v.performClick();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Checks that the screen last started is of the given class and opens it as the OS would. */
	static <T extends Activity> ActivityController<T> next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The class of the screen last started, or null when none was. */
	static String started() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
	}
}
