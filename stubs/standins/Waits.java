/*
 * Harness, not part of the app: the app's work runs on its own threads (Bluetooth links, tasks)
 * and reports on the main looper; this waits for a condition while letting the main looper run,
 * as it runs by itself on a phone.
 */
package standins;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Waits {

	private Waits() {
	}

	/** Runs the main looper until the condition holds; false when it still fails after the time given. */
	public static boolean until(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
