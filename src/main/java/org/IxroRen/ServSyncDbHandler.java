package org.IxroRen;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 *
 * Wrapper class the the local database handler
 *
 *
 */
public class ServSyncDbHandler {

	private OpenHelper openHelper;
	private Context context;
	private SQLiteDatabase db;

	private static final String DATABASE_NAME = "ServSyncDb";
	private static final int DATABASE_VERSION = 2;

	private static final String INSERT_COUNTRY = "insert into "
			+ ServSyncDbHandler.CountryList_tbl
			+ " (CountryID,CountryName,ISO2,CountryCode) values (?,?,?,?)";

	private static final String INSERT_DESTPREFIX = "insert into "
			+ ServSyncDbHandler.DestPrefix_tbl + " (Prefix,CountryID) values (?,?)";

	private static final String INSERT_TIMESTAMP = "insert into "
			+ ServSyncDbHandler.TimeStamp_tbl + " (Table_name,TimeUpdated) values (?,?)";

	private static String DB_PATH = "";
	public static boolean isDatabaseCopied = false;
	public static final String TimeStamp_tbl = "TimeStamp";
	public static final String AccessNumbers_tbl = "AccessNumbers";
	public static final String CountryList_tbl = "CountryList";
	public static final String DestPrefix_tbl = "DestPrefix";

	/**
	 * Create the local database handler
	 * <ul>
	 * <li>Creates a database helper object</li>
	 * <li>Opens the database</li>
	 *
	 * </ul>
	 *
	 * @param context
	 *            Any class implementing the Context interface
	 */
	public ServSyncDbHandler(Context context) {
		this.context = context;
		this.openHelper = new OpenHelper(this.context);
		this.open();
	}

	/**
	 * Close the database
	 */

	public void close() {
		if (db != null && db.isOpen()) {
			openHelper.close();
		}
	}

	/**
	 * Open the database
	 */
	public void open() {
		if (db == null || !db.isOpen()) {

			try {
				openHelper.createDatabase();
			} catch (IOException e) {
				// The IOException is turned into an Error, which callers that catch only Exception
				// will not intercept.
				throw new Error("Unable to create database");
			}
		}

		// This runs on every call, even when the database is already open, so a second open() only
		// fetches the helper's cached connection.
		this.db = openHelper.getWritableDatabase();
		// After a bundled copy the tables hold data but TimeStamp may not list them; stamping them
		// as now makes DataExpired treat that data as fresh for the next seven days.
		if (isDatabaseCopied) {
			UpdateTimeStamp(DestPrefix_tbl);
			UpdateTimeStamp(CountryList_tbl);
			UpdateTimeStamp(AccessNumbers_tbl);
		}
	}

	/**
	 * Select all the tables in the database
	 *
	 * @return an ArrayList of string literals
	 */
	public ArrayList<Object> listTables() {
		ArrayList<Object> tableList = new ArrayList<Object>();

		String SQL_GET_ALL_TABLES = "SELECT name FROM sqlite_master WHERE type='table' ORDER BY name";
		Cursor cursor = db.rawQuery(SQL_GET_ALL_TABLES, null);
		cursor.moveToFirst();

		if (!cursor.isAfterLast()) {
			do {
				tableList.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}

		cursor.close();
		return tableList;
	}

	/**
	 * Update the time stamp for a corresponding table in the database
	 *
	 * @param table_name
	 *            The Table_name column in the Timestamp table
	 * @return -1 if an error occurs
	 */
	public long UpdateTimeStamp(String table_name) {
		// Delete previous entry
		db.delete(TimeStamp_tbl, "Table_name=?", new String[] { table_name });

		SQLiteStatement insertStmt = db.compileStatement(INSERT_TIMESTAMP);
		insertStmt.bindString(1, table_name);
		insertStmt.bindLong(2, System.currentTimeMillis());

		long r = insertStmt.executeInsert();
		insertStmt.close();

		return r;
	}

	/**
	 * Returns the id of the flag of the country that matches a phone number
	 *
	 * @param Phone
	 *            A telephone number
	 * @return The id for the flag
	 */
	public String getFlagId(String Phone) {

		boolean intlFmt = KekuUtil.isInternationalFormat(Phone);

		String[] params = new String[1];

		String flag = "";

		String dialled_number = KekuUtil.stripDialPrefix(Phone);

		// Numbers of three or fewer characters after stripping the prefix are never looked up and
		// give "".
		if (dialled_number.length() > 3) {
			// Get the clean number
			dialled_number = KekuApi.Phone2Number(dialled_number);

			if (dialled_number.equals("")) {
				flag = "";
			} else {

				// - Prefix numbers with local country code before lookup (if
				// the number is local)
				params[0] = (intlFmt) ? dialled_number : getCountryCode(dialled_number)
						+ dialled_number;

				// A number matches every prefix it starts with, and the longest prefix wins; for
				// example "1868..." matches both "1" and "1868", and the row for "1868" is
				// returned.
				String sql = "SELECT C.countryID, C.countryName, C.ISO2 FROM CountryList C INNER JOIN "
						+ DestPrefix_tbl
						+ " DP ON C.countryID = DP.countryID WHERE SUBSTR(?, 1, LENGTH(DP.prefix)) = DP.prefix ORDER BY LENGTH(DP.prefix) DESC LIMIT 1";

				Cursor cursor = db.rawQuery(sql, params);

				if (cursor.moveToFirst()) {
					flag = cursor.getString(0);
				}
				cursor.close();
			}
		} else {
			flag = "";
		}

		return flag;
	}

	/**
	 * Returns the ISO2 code of a country given a Phone number
	 *
	 * @param Phone
	 *            A telephone number
	 * @return The the country's ISO2
	 */
	public String getCountryISO(String Phone) {

		boolean intlFmt = KekuUtil.isInternationalFormat(Phone);

		String[] params = new String[1];

		String country = "";

		// This method strips only the international prefix, while getFlagId uses stripDialPrefix,
		// so the same input can lead to different lookup strings in the two methods.
		String dialled_number = KekuUtil.stripInternationalPrefix(Phone);

		if (dialled_number.length() > 3) {
			// Get the clean number
			dialled_number = KekuApi.Phone2Number(dialled_number);

			if (dialled_number.equals("")) {
				country = "";
			} else {

				// - Prefix numbers with local country code before lookup (if
				// the number is local)
				params[0] = (intlFmt) ? dialled_number : getCountryCode(dialled_number)
						+ dialled_number;

				String sql = "SELECT C.countryID, C.countryName, C.ISO2 FROM CountryList C INNER JOIN "
						+ DestPrefix_tbl
						+ " DP ON C.countryID = DP.countryID WHERE SUBSTR(?, 1, LENGTH(DP.prefix)) = DP.prefix ORDER BY LENGTH(DP.prefix) DESC LIMIT 1";

				Cursor cursor = db.rawQuery(sql, params);

				if (cursor.moveToFirst()) {
					country = cursor.getString(2);
				}
				// The ISO2 is read as "GB" and returned as "UK". getCountryCode and
				// getLocalCountryCode accept either spelling.
				if (country.equals("GB")) {
					country = "UK";
				}
				cursor.close();
			}
		} else {
			country = "";
		}

		return country;
	}

	/**
	 * Get a list of countries in the database
	 *
	 * @param IDs
	 *            Array list that will be populated with the countries' ids
	 * @param Countries
	 *            Array list that will be populated with countries' names
	 * @param countryISO
	 *            Array list that will be populated with countries' ISO2
	 */
	public void getCountry(ArrayList<String> IDs,
			ArrayList<String> Countries, ArrayList<String> countryISO) {
		// Clear lists First
		IDs.clear();
		Countries.clear();
		countryISO.clear();

		// Free unused Memory
		IDs.trimToSize();
		Countries.trimToSize();
		countryISO.trimToSize();

		Cursor cursor = db.query("CountryList", new String[] { "CountryID",
				"CountryName", "ISO2" }, null, null, null, null,
				"CountryName asc");
		// looping through all rows and adding to list
		while (cursor.moveToNext()) {
			IDs.add(cursor.getString(0));
			Countries.add(cursor.getString(1));
			countryISO.add(cursor.getString(2));
		}
		cursor.close();
	}

	/**
	 * Return the name of a country from it's number
	 *
	 * @param Phone
	 *            Phone number
	 * @return the name of the country
	 */
	public String getCountryName(String Phone) {

		boolean intlFmt = KekuUtil.isInternationalFormat(Phone);

		String[] params = new String[1];

		String country = "";

		String dialled_number = KekuUtil.stripInternationalPrefix(Phone);

		if (dialled_number.length() > 3) {
			// Get the clean number
			dialled_number = KekuApi.Phone2Number(dialled_number);

			if (dialled_number.equals("")) {
				country = "";
			} else {
				// - Prefix numbers with local country code before lookup (if
				// the number is local)
				params[0] = (intlFmt) ? dialled_number : getCountryCode(dialled_number)
						+ dialled_number;

				// - Lookup the country
				String sql = "SELECT C.countryID, C.countryName, C.ISO2 FROM CountryList C INNER JOIN "
						+ DestPrefix_tbl
						+ " DP ON C.countryID = DP.countryID WHERE SUBSTR(?, 1, LENGTH(DP.prefix)) = DP.prefix ORDER BY LENGTH(DP.prefix) DESC LIMIT 1";

				Cursor cursor = db.rawQuery(sql, params);

				if (cursor.moveToFirst()) {
					country = cursor.getString(1);
				}
				cursor.close();
			}
		} else {
			country = "";
		}
		return country;
	}

	/**
	 * Get a country details
	 *
	 * @param countryID
	 *            Country's distinct ID in the database
	 * @return A String array contain the country's identifiers
	 */
	public String[] getCountryInfo(String countryID) {

		// If no row matches, all three entries stay null.
		String[] info = new String[3];
		

		String[] params = new String[1];
		params[0] = countryID;

		String sql = "SELECT countryID, countryName, ISO2 FROM CountryList WHERE countryID = ?";

		Cursor cursor = db.rawQuery(sql, params);

		if (cursor.moveToFirst()) {
			info[0] = cursor.getString(0);
			info[1] = cursor.getString(1);
			info[2] = cursor.getString(2);
		}
		cursor.close();

		return info;
	}

	public Long getCountryID(String ISO2) {

		String countryID = "";

		String[] params = new String[1];
		params[0] = ISO2;
		String sql = "SELECT countryID FROM CountryList WHERE ISO2 = ?";

		Cursor cursor = db.rawQuery(sql, params);

		if (cursor.moveToFirst()) {
			countryID = cursor.getString(0);
		}
		cursor.close();
		
		Long Result_L;
		try {
			Result_L = Long.parseLong(countryID);
		} catch (Exception e) {
			// A missing country (empty string) or a non-numeric ID both become -1.
			Result_L = Long.parseLong("-1");
		}

		return Result_L;
	}

	/**
	 * Get the country code for a phone number
	 *
	 * @param phone
	 *            The input telephone number
	 *
	 * @return Empty string if phone number cannot be found, or Country code
	 *         otherwise
	 */
	public String getCountryCode(String phone) {

		String countrycode = "";

		String[] params = new String[1];

		phone = KekuApi.Phone2Number(phone);

		phone = KekuUtil.stripDialPrefix(phone);

		String sql;

		if (phone.equals("")) {
			countrycode = "";
		} else {

			// Without a local country set there is nothing to prefix, so the number itself is
			// matched against DestPrefix.
			if (KekuUtil.isInternationalFormat(phone)
					|| KekuApi.mCountry == null || KekuApi.mCountry.equals("")) {
				params[0] = phone;
				sql = "SELECT C.countryCode FROM CountryList C INNER JOIN "
						+ DestPrefix_tbl
						+ " DP ON C.countryID = DP.countryID WHERE SUBSTR(?, 1, LENGTH(DP.prefix)) = DP.prefix ORDER BY LENGTH(DP.prefix) DESC LIMIT 1";
			} else {
				String tmp_country = KekuApi.mCountry;

				// Both spellings are bound so a country stored under either "GB" or "UK" is found;
				// for any other country both parameters are the same value.
				if (KekuApi.mCountry.equals("UK"))
					tmp_country = "GB";
				if (KekuApi.mCountry.equals("GB"))
					tmp_country = "UK";

				params = new String[] { KekuApi.mCountry, tmp_country };

				sql = "SELECT C.countryCode FROM CountryList C WHERE C.ISO2 = ? or C.ISO2 = ? LIMIT 1";
			}

			Cursor cursor = db.rawQuery(sql, params);

			if (cursor.moveToFirst()) {
				countrycode = cursor.getString(0);
			}

			cursor.close();
		}
		return countrycode;
	}

	/**
	 * Get the local country's code
	 *
	 * @return The country code
	 */
	public String getLocalCountryCode() {

		String countrycode = "";

		String tmp_country = KekuApi.mCountry;

		// mCountry is not checked for null here, unlike in getCountryCode, so a null value throws
		// a NullPointerException.
		if (KekuApi.mCountry.equals("UK"))
			tmp_country = "GB";
		if (KekuApi.mCountry.equals("GB"))
			tmp_country = "UK";

		String[] params = new String[] { KekuApi.mCountry, tmp_country };

		String sql = "SELECT C.countryCode FROM CountryList C WHERE C.ISO2 = ? or C.ISO2 = ? LIMIT 1";

		Cursor cursor = db.rawQuery(sql, params);

		if (cursor.moveToFirst()) {
			countrycode = cursor.getString(0);
		}
		cursor.close();

		return countrycode;
	}

	/**
	 * Populate the database with Countries received as a JSON array
	 *
	 * @param destPrefixes
	 *            A JSON array of countries
	 */
	public void insertCountryFromJSON(JSONArray destPrefixes) {

		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "CountryList");

		final int countryIDCol = ih.getColumnIndex("CountryID");
		final int countryNameCol = ih.getColumnIndex("CountryName");
		final int iso2Col = ih.getColumnIndex("ISO2");
		final int countryCodeCol = ih.getColumnIndex("CountryCode");

		JSONArray temp;

		if (destPrefixes != null) {

			db.beginTransaction();
			try {
				for (int i = 0; i < destPrefixes.length(); i++) {

					// Each row is prepared on its own; a malformed row is logged and skipped, and
					// the rows that are valid are still committed.
					ih.prepareForInsert();

					try {
						// get the JSON Array which contains the details
						// for a Country
						temp = destPrefixes.getJSONArray(i);

						// CountryID and CountryCode are read with get().toString(), so numeric
						// JSON values are accepted as well as strings.
						ih.bind(countryIDCol, temp.get(0).toString());
						ih.bind(countryNameCol, temp.getString(1));
						ih.bind(iso2Col, temp.getString(2));
						ih.bind(countryCodeCol, temp.get(3).toString());
						ih.execute();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// The transaction is committed even when some rows failed, so a partial list can
				// be stored.
				db.setTransactionSuccessful();
			} catch (Exception ex1) {
				// Do nothing;
			}
			db.endTransaction();
		}
	}

	/**
	 * Add a country to the database
	 *
	 * @param CountryID
	 *            Country's distinct ID
	 * @param CountryName
	 *            Country's formal name
	 * @param ISO2
	 *            Country's ISO2
	 * @param CountryCode
	 *            Country's calling code
	 *
	 * @return Row id if successful
	 */
	public long insertCountry(String CountryID, String CountryName,
			String ISO2, String CountryCode) {

		SQLiteStatement insertStmt = db.compileStatement(INSERT_COUNTRY);
		insertStmt.bindString(1, CountryID);
		insertStmt.bindString(2, CountryName);
		insertStmt.bindString(3, ISO2);
		insertStmt.bindString(4, CountryCode);

		long r = insertStmt.executeInsert();
		insertStmt.close();

		return r;
	}

	/**
	 * Delete all the Countries in the database
	 */
	public long deleteCountries() {
		return db.delete(CountryList_tbl, null, null);
	}

	/**
	 * Add Destination prefixes to the database
	 *
	 * @param destPrefixes
	 *            A JSON array containing prefixes
	 */
	public void insertDestPrefixFromJSON(JSONArray destPrefixes) {

		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "DestPrefix");

		final int prefixCol = ih.getColumnIndex("Prefix");
		final int countryIDCol = ih.getColumnIndex("CountryID");

		if (destPrefixes != null) {

			db.beginTransaction();
			try {
				for (int i = 0; i < destPrefixes.length(); i++) {
					ih.prepareForInsert();

					// get the JSON Array which contains the prefix details for
					// a Country
					try {
						JSONArray temp = destPrefixes.getJSONArray(i);
						// Each entry has the country ID at index 0 and the prefix at index 1, the
						// reverse of the order in which they are bound below.
						ih.bind(prefixCol, temp.getString(1));
						ih.bind(countryIDCol, temp.get(0).toString());
						ih.execute();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				db.setTransactionSuccessful();

			} catch (Exception ex1) {
				// Do nothing
			}
			db.endTransaction();
		}
	}

	/**
	 * Add a Destination prefix
	 *
	 * @param CountryID
	 *            Distinct ID of the Country that the prefix corresponds to in
	 *            the database
	 * @param DestPrefix
	 *            the prefix to be added
	 */
	public long insertDestPrefix(String CountryID, String DestPrefix) {

		SQLiteStatement insertStmt = db.compileStatement(INSERT_DESTPREFIX);
		// The parameter order follows INSERT_DESTPREFIX (Prefix, CountryID), not the order of this
		// method's arguments.
		insertStmt.bindString(1, DestPrefix);
		insertStmt.bindString(2, CountryID);

		long r = insertStmt.executeInsert();
		insertStmt.close();

		return r;
	}

	/**
	 * Delete all the Destination prefixes in the database
	 */
	public long deleteDestPrefixes(){
		
		return db.delete(DestPrefix_tbl, null, null);
	}

	/**
	 * Check whether the Country list needs refreshing
	 *
	 * @return true if the list is missing and has expired, false otherwise
	 */
	public boolean checkCountryList() {

		boolean Refresh = false;

		// The country list is considered present if the following
		// info exists:
		String whereClause = "ISO2='US' or ISO2='UK' ";

		Cursor cursor = db.query(CountryList_tbl, new String[] { "ISO2" },
				whereClause, null, null, null, null);
		if (cursor.moveToFirst()) {
			Refresh = false;
		} else {
			Refresh = true;
		}

		cursor.close();

		if (Refresh == true) {

			Refresh = DataExpired(CountryList_tbl);

		}

		return Refresh;
	}

	/**
	 * Check whether the Destination list needs refreshing
	 *
	 * @return true if the list is missing and has expired, false otherwise
	 */
	public boolean checkDestPrefix() {
		boolean Refresh = false;

		// The dest. prefix list is considered present if the following
		// info exists:
		String whereClause;
		// The presence of rows for country ID 223 is taken as the sign that the prefix table is
		// loaded.
		whereClause = "countryID='223'";

		Cursor cursor = db.query(DestPrefix_tbl,
				new String[] { "countryID" }, whereClause, null, null, null,
				null);
		if (cursor.moveToFirst()) {
			Refresh = false;
		} else {
			Refresh = true;
		}

		cursor.close();

		if (Refresh == true) {
			Refresh = DataExpired(DestPrefix_tbl);
		}

		return Refresh;
	}

	/**
	 * Check whether the data in a particular table has expired
	 *
	 * @param tbl
	 *            The table name
	 *
	 * @return true if data has expired or false otherwise
	 */
	public boolean DataExpired(String tbl) {

		return DataExpired(tbl, 7);
	}

	/**
	 * Check whether the data in a particular table has expired
	 *
	 * @param tbl
	 *            The table name
	 * @param days
	 *            The number of days the data should be updated in
	 *
	 * @return true if data has expired or false otherwise
	 */
	public boolean DataExpired(String tbl, int days) {

		// Expired stays true when no timestamp row exists, or when reading it throws.
		boolean Expired = true;
		Long last_dt = 0L;
		Long now = 0L;
		// A negative day count is treated as zero, meaning the data is valid only on the same day
		// as the update.
		if (days < 0) days = 0;

		// check if its time to refresh the table
		Cursor cursor = db.query(TimeStamp_tbl, new String[] { "TimeUpdated" },
				"Table_name=?", new String[] { tbl }, null, null, null);

		try {
			if (cursor.moveToFirst()) {

				last_dt = cursor.getLong(0);
				now = System.currentTimeMillis();
				String interval = "dd";

				// Data is still valid if it was updated within the given days
				if (KekuUtil.DateDiff(interval, last_dt, now) <= days) {
					Expired = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return Expired;
	}

	/**
	 * Get the ID, name, ISO2 and code of all countries in the database
	 *
	 * @return A map with the various parameters
	 */
	public HashMap<String, ArrayList<String>> getCountryList() {

		HashMap<String, ArrayList<String>> country = new HashMap<String, ArrayList<String>>();

		final ArrayList<String> countryID = new ArrayList<String>();
		final ArrayList<String> CountryName = new ArrayList<String>();
		final ArrayList<String> ISO2 = new ArrayList<String>();
		final ArrayList<String> CountryCode = new ArrayList<String>();

		// The four lists are filled in the same row order, so the same index in each list refers
		// to the same country.
		Cursor cursor = db.query(CountryList_tbl, new String[] { "CountryID",
				"CountryName", "ISO2", "CountryCode" }, null, null, null, null,
				"CountryID asc");

		while (cursor.moveToNext()) {
			countryID.add(cursor.getString(0));
			CountryName.add(cursor.getString(1));
			ISO2.add(cursor.getString(2));
			CountryCode.add(cursor.getString(3));
		}

		cursor.close();

		country.put("countryID", countryID);
		country.put("CountryName", CountryName);
		country.put("ISO2", ISO2);
		country.put("CountryCode", CountryCode);
		return country;
	}

	public ArrayList<String> getCountryRegions(String countryID) {
		ArrayList<String> result = new ArrayList<String>();

		String[] params = new String[1];
		params[0] = countryID;

		// The country ID passed in is compared against AccessNumbers.countryCode, not against a
		// country ID column.
		String sql = "SELECT Location, State FROM AccessNumbers C WHERE countryCode = ? order by State,Location";

		Cursor cursor = db.rawQuery(sql, params);

		while (cursor.moveToNext()) {
			String Location = cursor.getString(cursor
					.getColumnIndex("Location"));
			String State = cursor.getString(cursor.getColumnIndex("State"));
			result.add(Location + ", " + State);
		}

		cursor.close();

		return result;
	}

	private static class OpenHelper extends SQLiteOpenHelper {

		private Context myContext;

		/**
		 * Creates the database helper
		 * 
		 * @param context
		 *            The Context that the database should use.
		 */
		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

			myContext = context;
			// DB_PATH is a static field set by each new helper; copyDatabase, initDatabase and
			// checkDatabase all build the file path from it, so they must not run before a helper
			// has been constructed.
			DB_PATH = "/data/data/" + context.getPackageName()
					+ "/databases/";
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Tables come from the bundled database or from initDatabase()
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// On a version change the database file is deleted by name instead of being migrated;
			// the next createDatabase call finds no file and copies or creates it again.
			myContext.deleteDatabase(DATABASE_NAME);
		}

		/**
		 * Creates a database. This will be a no-op method if the database
		 * already exists.
		 * 
		 * @throws IOException
		 *             if the tables could not be created.
		 */
		public synchronized void createDatabase() throws IOException {
			boolean dbExist = checkDatabase();
			// A file that exists but cannot be opened read-only counts as missing, and the code
			// below replaces it.
			if (dbExist) {
				// Database already exists; let the helper open it and check again
				getReadableDatabase().close();
				dbExist = checkDatabase();
			}

			if (!dbExist) {
				// Opening and closing a readable database first makes the helper create the file
				// and its databases directory, so the FileOutputStream in copyDatabase has a path
				// it can write to.
				getReadableDatabase().close();
				try {
					// Copy db
					copyDatabase();
					// This static flag stays set for the life of the process, so every later
					// open() from any handler stamps all three tables again, not only the open
					// that followed the copy.
					isDatabaseCopied = true;
				} catch (IOException e) {
					// Fall back to creating empty tables
					initDatabase();
				}
			}

		}

		/**
		 * Copies the bundled database from the assets to the database path
		 * 
		 * @throws IOException
		 */
		private void copyDatabase() throws IOException {

			// Open local database as input stream
			InputStream myInput = myContext.getAssets().open(DATABASE_NAME);

			// Path to the just created empty database
			String outFileName = DB_PATH + DATABASE_NAME;

			// Open the empty database as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, and 0 only for an empty buffer, so the loop stops
			// at the end of the asset.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		}

		/**
		 * Creates the tables if they are missing
		 * 
		 * @throws IOException
		 */
		public void initDatabase() throws IOException {
			// The tables are created only if the file at DB_PATH can be opened; if it cannot,
			// nothing is created and no exception is raised.
			SQLiteDatabase db = null;
			try {

				String myPath = DB_PATH + DATABASE_NAME;
				db = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READWRITE);

			} catch (SQLiteException e) {
				// Do nothing - database doesn't exist
			}

			if (db != null) {

				db.execSQL("CREATE TABLE IF NOT EXISTS TimeStamp(Table_name text, TimeUpdated Long)");
				db.execSQL("CREATE TABLE IF NOT EXISTS CountryList(CountryID INTEGER PRIMARY KEY,CountryName text, ISO2 text,CountryCode text)");
				// Prefix is the INTEGER PRIMARY KEY, so each prefix can belong to only one
				// country; inserting the same prefix twice fails at execute time.
				db.execSQL("CREATE TABLE IF NOT EXISTS DestPrefix(Prefix INTEGER PRIMARY KEY,CountryID INTEGER)");
				// Because of the stray comma, "State" is created with no declared type and a
				// separate column named "text" is added.
				db.execSQL("CREATE TABLE IF NOT EXISTS AccessNumbers(ID INTEGER PRIMARY KEY,Location text, State, text, Country text, countryCode text, StateName text)");

				db.close();
			}
		}

		/**
		 * Check if the database already exist
		 * 
		 * @return true if it exists, false if it is not
		 */
		private boolean checkDatabase() {

			SQLiteDatabase checkDB = null;
			boolean tmp;

			try {
				String myPath = DB_PATH + DATABASE_NAME;
				File dbFile = new File(DB_PATH+DATABASE_NAME);
				
				if (!dbFile.exists())
					return false;
				
				checkDB = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READONLY);

			} catch (Exception e) {
				// Do nothing - database doesn't exist
				e.printStackTrace();
			}

			if (checkDB != null) {

				checkDB.close();
			}

			tmp = checkDB != null ? true : false;

			return tmp;
		}

	}
}
