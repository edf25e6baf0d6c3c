/*
 * Tests the upgrade of an old database file and the matching of stored transactions. The first
 * test builds a version-1 file by hand, cutting the later columns out of the current ORMLite
 * CREATE statements. It then opens that file through OpenHelperManager so the helper upgrades it,
 * and checks that a new row reads back. The second test stores rows through the helper and
 * releases it. It then asks the transactions themselves, with the service as context, to find
 * their parent sale and their own stored row.
 */
package cz.alnolix.ingpcl.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.alnolix.ingpcl.services.IngCZService;

/** The payment database: its upgrade steps and how stored transactions are matched. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	/**
	 * Later variants are made with String.replace, so each replaced piece must occur here exactly
	 * as written.
	 */
	private static final String SALE = "TERMID=T0000001|TRANSDATE=05/03/24|TRANSTIME=10:20:30|TRANSID=000042|"
			+ "BATCH=007|OPERATION=Prodej|TRANSTYPE=C|AMOUNT=12,50|CURRENCY=CZK|RESULTTEXT=SCHVALENO|AUTHCODE=A1B2C3|SGN=0|";

	/** Today's table as the first version had it: without the columns that the upgrade steps add. */
	private static String firstVersion(String create, String... added) {
		// The pattern takes an optional space, the comma before the column, and its definition up
		// to the next comma or ')'. So "`a` VARCHAR , `sgn` INTEGER , `b`" becomes "`a` VARCHAR ,
		// `b`". A column with no comma before it, such as the first one, is never matched.
		for (String column : added)
			create = create.replaceAll(" ?, `" + column + "` [^,)]*", "");
		return create;
	}

	@Test
	public void upgradeFromTheFirstVersionOpensAndKeepsTextAsWritten() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The name must be the one DatabaseHelper opens, so that the helper finds this existing
		// file instead of creating a new one.
		File path = app.getDatabasePath("AndroidECR.db");
		// openOrCreateDatabase does not create missing parent directories.
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		// Wraps the raw database only so that TableUtils can generate today's statements; get(0)
		// is the CREATE TABLE statement.
		AndroidConnectionSource cs = new AndroidConnectionSource(old);
		old.execSQL(firstVersion(TableUtils.getCreateTableStatements(cs, Transaction.class).get(0), "proxpaytext", "sgn",
				"issale", "transtype", "serialid", "invoicenum", "extraamount", "currency", "paninputspec", "declaration",
				"cryptogram", "amextrxid"));
		old.execSQL(firstVersion(TableUtils.getCreateTableStatements(cs, Closure.class).get(0), "sumcurs"));
		// Marks the file as version 1, so the helper's upgrade runs from that version when it
		// opens the file.
		old.setVersion(1);
		// Closed before the helper opens the same file.
		old.close();

		DatabaseHelper db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		// An invoice number with a leading zero shows whether the upgraded column keeps it as
		// written text.
		db.getTrxRuntimeDao().create(new Transaction(SALE + "INVOICENUM=0042|", 1, null));
		Transaction stored = db.getTrxRuntimeDao().queryForAll().get(0);
		assertEquals("0042", stored.toMap().get("INVOICENUM"));
		// Reading the trip table proves it exists after the upgrade; nothing has written to it
		// yet.
		assertTrue(db.getTdsRuntimeDao().queryForAll().isEmpty());
		// Releases the helper so that the next test gets a fresh one.
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void rowsWithoutTypeOrAuthCodeAreMatchedWithoutFailing() throws Exception {
		IngCZService service = Robolectric.setupService(IngCZService.class);
		DatabaseHelper db = OpenHelperManager.getHelper(service, DatabaseHelper.class);
		// a row stored before the type column existed, and the sale that a reversal follows
		Transaction untyped = new Transaction(SALE.replace("TRANSID=000042", "TRANSID=000040").replace("TRANSTYPE=C|", ""), 1, null);
		Transaction sale = new Transaction(SALE, 2, null);
		db.getTrxRuntimeDao().create(untyped);
		db.getTrxRuntimeDao().create(sale);
		// Released before the service context opens the database itself in the calls below.
		OpenHelperManager.releaseHelper();
		// The reversal has the next TRANSID, TRANSTYPE J and no AUTHCODE key.
		Transaction reversal = new Transaction(SALE.replace("TRANSID=000042", "TRANSID=000043").replace("TRANSTYPE=C", "TRANSTYPE=J")
				.replace("AUTHCODE=A1B2C3|", ""), 3, null);

		// The reversal must find the sale even though the untyped row is also stored.
		assertEquals(sale, reversal.findParentTrx(service));
		assertTrue(untyped.isSameTrxInDB(service));
		// The reversal itself was never stored, so it finds no row of its own.
		assertFalse(reversal.isSameTrxInDB(service));
		assertFalse(reversal.equals(null));
	}
}
