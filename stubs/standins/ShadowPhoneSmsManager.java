/*
 * Stand-in wiring, not part of the app: the phone's SIM for SmsManager (registered in
 * robolectric.properties). Robolectric has no SMS service, so the manager cannot ask it for the
 * phone's SMS subscription; this answers the default one, as a phone with one SIM does. Sending is
 * still recorded by Robolectric's own shadow.
 */
package standins;

import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class ShadowPhoneSmsManager extends ShadowSmsManager {

	@Implementation
	protected int getSubscriptionId() {
		return SubscriptionManager.getDefaultSmsSubscriptionId();
	}
}
