/*
 * Tests InvoiceInputFilter as an Android InputFilter, where a null return keeps the typed text and
 * a returned sequence replaces it. Letters and digits, and an empty source as in a deletion, pass
 * unchanged without a toast. "a-1 ř" is cut to "a1": the hyphen, the space and the non-ASCII 'ř'
 * are dropped, and the filterWrongChar toast is shown.
 */
package cz.alnolix.ingpcl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.text.SpannableStringBuilder;

import cz.alnolix.mposservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InvoiceInputFilterTest {

	@Test
	public void passesLettersAndDigitsDropsTheRestWithToast() {
		Application app = RuntimeEnvironment.getApplication();
		InvoiceInputFilter filter = new InvoiceInputFilter(app);
		SpannableStringBuilder dest = new SpannableStringBuilder("ab");

		assertNull(filter.filter("Zx09", 0, 4, dest, 2, 2));
		assertNull(filter.filter("", 0, 0, dest, 1, 2));
		assertNull(ShadowToast.getLatestToast());

		assertEquals("a1", filter.filter("a-1 ř", 0, 5, dest, 2, 2).toString());
		assertEquals(app.getString(R.string.filterWrongChar), ShadowToast.getTextOfLatestToast());
	}
}
