/*
 * Robolectric tests for the archive screens, starting from one stored sale and one closure. Each
 * test picks the transaction or closure list and checks the texts of its single row. It then
 * clicks the row and looks for the amount in the receipt HTML loaded into that screen's WebView.
 * setUp creates a Phone and stores the data before ArchiveMainActivity is built, and Screens.next
 * follows each activity that the previous one started.
 */
package cz.alnolix.ingpcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.alnolix.mposservice.R;
import standins.Phone;
import standins.Waits;

@RunWith(RobolectricTestRunner.class)
public class ArchiveMainActivityTest {

	private ArchiveMainActivity archive;

	@Before
	public void setUp() throws Exception {
		new Phone();
		Screens.storeSaleAndClosure();
		archive = Robolectric.buildActivity(ArchiveMainActivity.class).setup().get();
	}

	/** Waits for the list of the archive screen, checks its only row and opens it. */
	private static void openOnlyRow(Activity list, String left, String right) {
		ViewGroup rows = list.findViewById(R.id.wrapArchive);
		// Rows can be filled in after the list activity starts, so this waits up to five seconds
		// for exactly one row.
		assertTrue(Waits.until(() -> rows.getChildCount() == 1, 5000));
		assertEquals(left, ((TextView) rows.getChildAt(0).findViewById(R.id.trx_left)).getText().toString());
		assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.trx_right)).getText().toString().contains(right));
		rows.getChildAt(0).performClick();
	}

	private static String page(Activity receipt, int webView) {
		// The receipt HTML is read back from the data last passed to loadDataWithBaseURL on the
		// given WebView.
		return shadowOf((WebView) receipt.findViewById(webView)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void storedSaleIsListedAndOpened() {
		Screens.click(archive, R.string.buttonTrxArchive);
		// The left text holds the date, time and amount on two lines; the right text only needs to
		// contain the status label.
		openOnlyRow(Screens.next(ArchiveTrxsActivity.class).get(), "05/03/24 - 10:20:30\n12,50 CZK", "Prodej - SCHVALENO");
		TransactionActivity sale = Screens.next(TransactionActivity.class).get();
		assertTrue(page(sale, R.id.rcptTrx).contains("12,50"));
	}

	@Test
	public void storedClosureIsListedAndOpened() {
		Screens.click(archive, R.string.buttonClsArchive);
		ArchiveClsActivity list = Screens.next(ArchiveClsActivity.class).get();
		assertEquals(list.getString(R.string.textArchiveClsLabel), ((TextView) list.findViewById(R.id.labelArchive)).getText().toString());
		openOnlyRow(list, "05/03/24\nDávka č.: 007", "Součty souhlasí");
		ClosureActivity closure = Screens.next(ClosureActivity.class).get();
		assertTrue(page(closure, R.id.rcptCls).contains("12,50"));
	}
}
