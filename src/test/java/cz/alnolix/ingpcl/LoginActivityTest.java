/*
 * Tests the login screen. On the first run it takes a POS id of exactly eight characters plus a
 * password; on later runs it shows the stored id and asks only for the password. Wrong input is
 * refused with a toast and the field is cleared, and runtime permissions are asked one after
 * another, each only once. The login() helper builds a fresh activity for each call, so the second
 * call in a test sees whatever the first one stored.
 */
package cz.alnolix.ingpcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cz.alnolix.mposservice.R;
import standins.Phone;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() throws Exception {
		// The Phone object is created before each test, ahead of any activity.
		new Phone();
	}

	/**
	 * A null posid leaves the id field alone, because on a later run the layout has no such field
	 * and findViewById returns null.
	 */
	private static LoginActivity login(String posid, String pass) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		if (posid != null) {
			((EditText) login.findViewById(R.id.editPosid)).setText(posid);
		}
		((EditText) login.findViewById(R.id.editPass)).setText(pass);
		Screens.click(login, R.string.loginCommit);
		return login;
	}

	@Test
	public void firstRunTakesPosIdAndDefaultPasswordThenLaterOnlyThePassword() {
		assertTrue(login("12345678", "1234").isFinishing());
		// Takes the SelectCompanionActivity start request off the queue, so the Screens.started()
		// check below sees only the second login's request.
		Screens.next(SelectCompanionActivity.class);

		LoginActivity later = login(null, "1234");
		assertNull(later.findViewById(R.id.editPosid));
		assertEquals("12345678", ((TextView) later.findViewById(R.id.viewSpdh)).getText().toString());
		assertTrue(later.isFinishing());
		assertEquals(SelectCompanionActivity.class.getName(), Screens.started());
	}

	@Test
	public void wrongPasswordIsRefused() {
		LoginActivity login = login("12345678", "4321");
		assertEquals(login.getString(R.string.loginErr), ShadowToast.getTextOfLatestToast());
		// The wrong password is cleared from the field and nothing is started, so the user stays
		// on this screen.
		assertEquals("", ((EditText) login.findViewById(R.id.editPass)).getText().toString());
		assertTrue(!login.isFinishing());
		assertNull(Screens.started());
	}

	@Test
	public void posIdOfOtherThanEightCharactersIsRefusedAndNotStored() {
		LoginActivity login = login("1234567", "1234");
		assertEquals(login.getString(R.string.loginErr), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) login.findViewById(R.id.editPosid)).getText().toString());
		assertNull(Screens.started());
		// still the first run
		login("123456789", "1234");
		assertNull(Screens.started());
	}

	@Test
	public void eachPermissionIsAskedOnceEvenWhenRefused() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// At first only READ_PHONE_STATE is requested; the storage permission is asked only after
		// that answer arrives.
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
		int[] refused = { PackageManager.PERMISSION_DENIED };
		login.onRequestPermissionsResult(0, new String[] { Manifest.permission.READ_PHONE_STATE }, refused);
		var storage = shadowOf(login).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		login.onRequestPermissionsResult(0, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, refused);
		// assertSame shows that refusing storage led to no new request, so each permission is
		// asked once even when denied.
		assertSame(storage, shadowOf(login).getLastRequestedPermission());
	}
}
