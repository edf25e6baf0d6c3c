package cz.alnolix.ingpcl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import cz.alnolix.ingpcl.taxi.General;
import cz.alnolix.ingpcl.utils.Preferences;
import standins.Phone;

/** Test helper: a fresh app process on a prepared phone, and following the screens it opens. */
final class Screens {

	private Screens() {
	}

	/** The app's static state as a new process has it (settings, selections), then the phone prepared. */
	static Phone freshPhone() throws Exception {
		Field sp = Preferences.class.getDeclaredField("sp");
		sp.setAccessible(true);
		sp.set(null, null);
		General.makeDefault();
		General.connectionState = null;
		return new Phone();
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
