/*
 * Opens the app's SQLite database through ORMLite and manages its three tables for transactions,
 * closures and trip data. onCreate builds them on first open, onUpgrade brings an older file up to
 * DATABASE_VERSION step by step, recreateDB wipes and rebuilds them, and exportDB copies the
 * database file into the app's files directory. The DAO getters create each DAO on first call and
 * keep it in a field, so later calls, including those from onUpgrade, share the same instance.
 */
package cz.alnolix.ingpcl.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	
	private static final String DATABASE_NAME = "AndroidECR.db";
	/**
	 * Raising this makes the framework call onUpgrade with the stored version; each new schema
	 * change needs a matching oldVersion < N step there.
	 */
	private static final int DATABASE_VERSION = 12;
	
	private RuntimeExceptionDao<Transaction, Integer> trxRuntimeDao = null;
	private RuntimeExceptionDao<Closure, Integer> clsRuntimeDao = null;
	private RuntimeExceptionDao<InternalTripData, Integer> tdsRuntimeDao = null;
	
	/**
	 * Location of the live database file, built from the package name; exportDB reads from it.
	 */
	public final String CURRENT_DATABASE_PATH;
	private final File exportDir;
	
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		CURRENT_DATABASE_PATH = "data/data/" + context.getPackageName() + "/databases/" + DATABASE_NAME;
		exportDir = context.getFilesDir();
	}

	@Override
	public void onCreate(SQLiteDatabase db,
			ConnectionSource connectionSource) {
		try {
			// A failing create is rethrown unchecked, so opening the database fails instead of
			// leaving tables missing.
			TableUtils.createTable(connectionSource, Transaction.class);
			TableUtils.createTable(connectionSource, Closure.class);
			TableUtils.createTable(connectionSource, InternalTripData.class);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	public void exportDB() throws IOException{
		String inFileName = CURRENT_DATABASE_PATH;
		File dbFile = new File(inFileName);
		FileInputStream fis = new FileInputStream(dbFile);
		// Copies the raw database file to the app's own private files folder under the same name,
		// replacing any earlier export.
		String outFileName = exportDir + "/" + DATABASE_NAME;
		OutputStream output = new FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of file, which ends the loop; only the bytes actually read are
		// written.
		while ((length = fis.read(buffer))>0){
			output.write(buffer, 0, length);
		}
		output.flush();
		output.close();
		fis.close();
	}
	
	/**
	 * Drops each table, ignoring a missing one because the flag is true, and creates it empty, so
	 * every stored transaction, closure and trip row is deleted.
	 */
	public void recreateDB() {
		ConnectionSource cs = getConnectionSource();
		try {
			TableUtils.dropTable(cs, Transaction.class, true);
			TableUtils.createTable(cs, Transaction.class);
			TableUtils.dropTable(cs, Closure.class, true);
			TableUtils.createTable(cs, Closure.class);
			TableUtils.dropTable(cs, InternalTripData.class, true);
			TableUtils.createTable(cs, InternalTripData.class);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// DAOs are fetched once up front; executeRaw on each runs plain SQL against this database.
		RuntimeExceptionDao<InternalTripData, Integer> tripDataDB = getTdsRuntimeDao();
		RuntimeExceptionDao<Transaction, Integer> trxDB = getTrxRuntimeDao();
		RuntimeExceptionDao<Closure, Integer> clsDB = getClsRuntimeDao();
		
		// Each step is guarded by oldVersion < N and is not else-chained. An upgrade from any
		// older version therefore runs every later step in order. Version 1 had no trip table, so
		// step 2 creates it under its current name and only version 2 has one to rename.
		if (oldVersion < 2) {
			try {
				// An exception here is swallowed, so a table that already exists does not stop the
				// later steps.
				TableUtils.createTable(connectionSource, InternalTripData.class);
			} catch (SQLException e) {
			}
		}
		if (oldVersion==2) {
		   tripDataDB.executeRaw("ALTER TABLE `trip-datas` RENAME TO `trip-data`;");	
		}
		if (oldVersion<4) {
			trxDB.executeRaw("ALTER TABLE `transactions` ADD COLUMN proxpaytext VARCHAR");	
		}
		if (oldVersion<5) {
			trxDB.executeRaw("ALTER TABLE `transactions` ADD COLUMN sgn VARCHAR");	
		}
		if (oldVersion<6) {
			trxDB.executeRaw("ALTER TABLE `transactions` ADD COLUMN issale BOOLEAN");	
		}
		if (oldVersion<7) {
			trxDB.executeRaw("ALTER TABLE `transactions` ADD COLUMN transtype VARCHAR");	
		}
		if (oldVersion<8) {
			trxDB.executeRaw("ALTER TABLE `transactions` ADD COLUMN serialid INTEGER");	
		}
		if (oldVersion<9) {
			trxDB.executeRaw("ALTER TABLE `transactions` ADD COLUMN invoicenum VARCHAR");	
		}
		if (oldVersion<10) {
			trxDB.executeRaw("ALTER TABLE `transactions` ADD COLUMN extraamount VARCHAR");	
		}
		if (oldVersion<11) {
			// SQLite accepts an added NOT NULL column only with a default, so existing rows get
			// "CZK" as their currency.
			trxDB.executeRaw("ALTER TABLE `transactions` ADD COLUMN currency VARCHAR NOT NULL DEFAULT \"CZK\"");
			// Adds the blob column that the serialized sumcurs field of Closure maps to; older
			// closures keep null there.
			clsDB.executeRaw("ALTER TABLE `closures` ADD COLUMN sumcurs BLOB");
		}
		if (oldVersion < 12) {
			trxDB.executeRaw("ALTER TABLE `transactions` ADD COLUMN paninputspec VARCHAR");
			trxDB.executeRaw("ALTER TABLE `transactions` ADD COLUMN declaration VARCHAR");
			trxDB.executeRaw("ALTER TABLE `transactions` ADD COLUMN cryptogram VARCHAR");
			trxDB.executeRaw("ALTER TABLE `transactions` ADD COLUMN amextrxid VARCHAR");
		}
	}
	
	/**
	 * Created lazily on first call and cached, so callers share one DAO for the helper's lifetime.
	 */
	public RuntimeExceptionDao<Transaction, Integer> getTrxRuntimeDao() {
		if(trxRuntimeDao == null)
			trxRuntimeDao = getRuntimeExceptionDao(Transaction.class);
		return trxRuntimeDao;
	}
	
	public RuntimeExceptionDao<Closure, Integer> getClsRuntimeDao() {
		if(clsRuntimeDao == null)
			clsRuntimeDao = getRuntimeExceptionDao(Closure.class);
		return clsRuntimeDao;
	}
	
	public RuntimeExceptionDao<InternalTripData, Integer> getTdsRuntimeDao() {
		if (tdsRuntimeDao==null)
			tdsRuntimeDao = getRuntimeExceptionDao(InternalTripData.class);
		return tdsRuntimeDao;
	}

}
