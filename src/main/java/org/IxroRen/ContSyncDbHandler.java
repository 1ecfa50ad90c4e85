/*
 * Keeps a local SQLite store of links between contact ids and Keku ids, phone numbers with
 * smart-dial codes, favorites, sent messages and per-table refresh timestamps, and answers lookups
 * over them. The constructor opens the database through the nested OpenHelper, which creates the
 * tables on first use. Every method then reads or writes through the shared db field, so calls
 * made after close() need open() to run again first. The TimeStamp rows written by UpdateTimeStamp
 * are what DataExpired, checkCountryList and checkDestPrefix read to decide whether country and
 * prefix data need a refresh. GetSmartDial and getPhoneFromSmartdial narrow phone lookups to the
 * login country from Settings when one is stored.
 */
package org.IxroRen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContSyncDbHandler{

    public static final String CONTACT_tbl = "contact";
    public static final String CONTACTPhone_tbl = "contact_phone";
    public static final String TimeStamp_tbl = "TimeStamp";
    public static final String CountryList_tbl = "CountryList";
    public static final String DestPrefix_tbl = "DestPrefix";
    public static final String Favorites_tbl = "Favorites";
    public static final String Messages_tbl = "Messages";
    /**
     * The parameter order in each insert string must match the bind indexes used by the method
     * that compiles it.
     */
    private static final String INSERT_CONTACT = "insert into " + CONTACT_tbl + " (id,kekuid,TimeUpdated) values (?,?,?)";
    private static final String INSERT_CONTACTPhone = "insert into " + CONTACTPhone_tbl + " (phone,kekusmartdial,CountryID) values (?,?,?)";
    private static final String INSERT_TIMESTAMP = "insert into " + TimeStamp_tbl + " (Table_name,TimeUpdated) values (?,?)";
    private static final String INSERT_ContactFavorites = "insert into " + Favorites_tbl + " (contID) values (?)";
    private static final String INSERT_MESSAGE = "insert into " + Messages_tbl + " (orderID, contactID, contactName, contactPhone, date, status, message) values (?,?,?,?,?,?,?)";
    private static final String DATABASE_NAME = "ContSyncDb";
    private static final int DATABASE_VERSION = 3;
    private OpenHelper openHelper;
    /**
     * Set by open() and null until opening succeeds; the methods below use it without checking.
     */
    private SQLiteDatabase db;
	private Context context;

    public ContSyncDbHandler(Context context)
    {
        this.context = context;
        openHelper = new OpenHelper(this.context);
        open();
    }

    /**
     * Closes through the helper, which closes the database it handed out. db keeps its reference,
     * so a later open() sees it as closed and reopens it.
     */
    public void close() {
    	if (db != null) {
    		if (db.isOpen()) {
		        openHelper.close();
    		}
    	}
    }

    /**
     * Reopens only when db is missing or closed, so repeated calls reuse one connection. A failure
     * to open is swallowed and leaves db null. synchronized stops two threads from opening at the
     * same time.
     */
    public synchronized void open(){
    	if (db == null) {
    		db = null;
    	} else {
	    	if (!db.isOpen()) {
	    		db = null;
	    	}
    	}

		if (db == null) {
	    	try {
	    		db = openHelper.getWritableDatabase();
	    	} catch ( Exception e ) {
	    	}
		}
    }

    /**
     * Deletes any earlier row for the table before inserting, so TimeStamp holds at most one time
     * per table name. Returns the new row id, or -1 from executeInsert when the insert fails.
     */
    public long UpdateTimeStamp(String table_name) {
        long r=-1;

        db.delete(TimeStamp_tbl,"Table_name=?",new String[] {table_name});
        SQLiteStatement insertStmt = db.compileStatement(INSERT_TIMESTAMP);
        insertStmt.bindString(1,table_name);
        insertStmt.bindLong(2,System.currentTimeMillis());
        r = insertStmt.executeInsert();
        insertStmt.close();

        return r;
    }
    
    /**
     * Each key of the JSON object is a contact id and its value is the Keku id. For example,
     * {"42":"9001","43":""} adds 42/9001 to the result and writes that row, while 43 is skipped
     * because its Keku id is empty. Existing ids are updated and new ones are inserted through
     * InsertHelper, all inside one transaction.
     */
    public KekuApi.ContactsUploadResult insertContactsFromJSON(JSONObject ContactList) {
        KekuApi.ContactsUploadResult result = new KekuApi.ContactsUploadResult();

    	DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, CONTACT_tbl);
        final int idCol = ih.getColumnIndex("id");
        final int kekuidCol = ih.getColumnIndex("kekuid");
        final int timeCol = ih.getColumnIndex("TimeUpdated");

        JSONArray names = ContactList.names();

        if (names != null) {
            db.beginTransaction();
            try {
            	// An entry that throws, such as a key that Long.parseLong cannot read, is caught
            	// on its own so the rest still load. Because ids are added to the result before
            	// the parse, such a key still appears in result.IDs.
            	for (int i = 0; i < names.length(); i++){
            		ih.prepareForInsert();
            		try {
            			String id = names.getString(i);
            			String KekuID = ContactList.getString(id);
            			
           				if (!KekuID.equals("")) {
           					result.IDs.add(id);
           					result.KekuIDs.add(KekuID);
           					
		            		if (!checkContact(Long.parseLong(id))) {
		            			ih.bind(idCol, names.getString(i));
		            			ih.bind(kekuidCol,KekuID);
		            			ih.bind(timeCol, System.currentTimeMillis());
		            			ih.execute();
		            		} else {
		            			ContentValues Upd = new ContentValues();
		
		                        Upd.put("kekuid", KekuID);
		                        Upd.put("TimeUpdated", System.currentTimeMillis());
		
		                        String where = " id=?";
		
		                        db.update(CONTACT_tbl, Upd, where, new String[] {id});
		            		}
           				}
            		} catch (Exception e) {
            		}
            	}
            	// Marked successful only when the loop finishes; endTransaction then commits, and
            	// otherwise it rolls back every row of this batch.
            	db.setTransactionSuccessful();
            } catch (Exception e) {
            }
            db.endTransaction();
        }

        return result;
    }

    /**
     * When the contact already exists, updates kekuid and the time and returns -1. Otherwise
     * inserts a row and returns its new row id.
     */
    public long insertCONTACT(Long id, Long kekuid) {
        long r=-1;

        if (checkContact(id)) {
            ContentValues Upd = new ContentValues();

            Upd.put("kekuid", kekuid);
            Upd.put("TimeUpdated", System.currentTimeMillis());

            String where = " id=" + id;

            db.update(CONTACT_tbl,Upd,where,null);
        } else {
            SQLiteStatement insertStmt = db.compileStatement(INSERT_CONTACT);
            insertStmt.bindLong(1,id);
            insertStmt.bindLong(2,kekuid);
            insertStmt.bindLong(3,System.currentTimeMillis());
            r = insertStmt.executeInsert();
            insertStmt.close();
        }

        return r;
    }

    /**
     * Deletes any existing row with the same phone first, so the phone is stored again with the
     * new smart-dial code and country. Only the first match from checkContactPhone is deleted, and
     * its not-found value of -2 fails the > 0 test.
     */
    public long insertCONTACTPhone(String phone, String keku_smartdial, long countryID) {
        long r=-1;

        Long phoneid_check = checkContactPhone(phone);
        if (phoneid_check > 0) {
        	deleteContactPhoneNum(phoneid_check);
        }

        SQLiteStatement insertStmt = db.compileStatement(INSERT_CONTACTPhone);
        insertStmt.bindString(1,phone);
        insertStmt.bindString(2,keku_smartdial);
        insertStmt.bindLong(3, countryID);
        r = insertStmt.executeInsert();
        insertStmt.close();

        return r;
    }

    /**
     * Returns the id when it is already a favorite or when the insert gave a positive row id, and
     * "" when the insert failed.
     */
    public String addContactToFavorites(String id) {
    	String fav_check = "";

    	fav_check = checkFavorites(id);
    	if (fav_check == null) {
    		fav_check = "";
    	}

    	if (fav_check.equals("")) {
	    	SQLiteStatement insertStmt = db.compileStatement(INSERT_ContactFavorites);
	    	insertStmt.bindString(1,id);
	    	long r = insertStmt.executeInsert();
	    	insertStmt.close();
	    	if (r > 0) {
	    		fav_check = id;
	    	} else {
	    		fav_check = "";
	    	}
    	}
    	
    	return fav_check;
    }

    public long insertMessage(String orderID, String contID, String contName, String contactPhone, String date, String status, String message) {
    	long r=-1;

        SQLiteStatement insertStmt = db.compileStatement(INSERT_MESSAGE);
        insertStmt.bindString(1, orderID);
        insertStmt.bindString(2, contID);
        insertStmt.bindString(3, contName);
        insertStmt.bindString(4, contactPhone);
        insertStmt.bindString(5, date);
        insertStmt.bindString(6, status);
        insertStmt.bindString(7, message);
        r = insertStmt.executeInsert();
        insertStmt.close();
        
        return r;
    }
    
    /**
     * The column indexes follow the Messages column order in onCreate, from orderID at 0 to
     * message at 6. An unknown orderID gives an empty map.
     */
    public HashMap<String, String> getMessageInfo(String orderID) {
    	HashMap<String, String> orderInfo = new HashMap<String, String>();

    	Cursor cursor;

    	cursor = db.rawQuery("SELECT * from " + Messages_tbl + " where orderID = ?", new String[] {String.valueOf(orderID)});
    	if (cursor.moveToNext()) {
    		String contID = cursor.getString(1);
    		String contName = cursor.getString(2);
    		String contactPhone = cursor.getString(3);
    		String date = cursor.getString(4);
    		String status = cursor.getString(5);
    		String message = cursor.getString(6);
    		orderInfo.put("orderID", orderID);
    		orderInfo.put("contactID", contID);
    		orderInfo.put("contactName", contName);
    		orderInfo.put("contactPhone", contactPhone);
    		orderInfo.put("date", date);
    		orderInfo.put("status", status);
    		orderInfo.put("message", message);
    	}
    	cursor.close();
    	
    	return orderInfo;
    }

    /**
     * Returns order ids sorted by comparing the date text, highest first.
     */
    public ArrayList<String> getMessageOrderIDs() {
    	ArrayList<String> orders = new ArrayList<String>();

    	Cursor cursor;

    	cursor = db.query(Messages_tbl, new String[] {"orderID"}, null, null, null, null, "date desc");

    	while (cursor.moveToNext()) {
    		String orderID = cursor.getString(0);
    		orders.add(orderID);
    	}

    	cursor.close();

    	return orders;
    }

    /**
     * The map is keyed by orderID and, being a HashMap, does not keep the date order of the query;
     * getMessageOrderIDs supplies the ordered keys. Unlike getMessageInfo, the inner maps have no
     * orderID entry.
     */
    public HashMap<String, HashMap<String, String>> getAllMessages() {
    	HashMap<String, HashMap<String, String>> orders = new HashMap<String, HashMap<String,String>>();
    	
    	Cursor cursor;

    	cursor = db.rawQuery("SELECT * from " + Messages_tbl + " order by date desc", null);
    	while (cursor.moveToNext()) {
    		HashMap<String, String> orderInfo = new HashMap<String, String>();
    		String orderID = cursor.getString(0);
    		String contID = cursor.getString(1);
    		String contName = cursor.getString(2);
    		String contactPhone = cursor.getString(3);
    		String date = cursor.getString(4);
    		String status = cursor.getString(5);
    		String message = cursor.getString(6);
    		orderInfo.put("contactID", contID);
    		orderInfo.put("contactName", contName);
    		orderInfo.put("contactPhone", contactPhone);
    		orderInfo.put("date", date);
    		orderInfo.put("status", status);
    		orderInfo.put("message", message);
    		
    		orders.put(orderID, orderInfo);
    	}
    	cursor.close();

    	return orders;
    }

    /**
     * Changes only an existing row; an unknown orderID updates nothing.
     */
    public void updateMessageStatus(String orderID, String status, String date) {
    	ContentValues Upd = new ContentValues();
    	Upd.put("date", date);
    	Upd.put("status", status);

    	String where = " orderID = ?";

    	db.update(Messages_tbl, Upd, where, new String[] {String.valueOf(orderID)});
    }
    
    /**
     * Returns true only when the contact was a favorite and the delete removed at least one row.
     */
    public boolean deleteContactFromFavorites(String id) {
    	boolean res = false;

    	String fav_check = "";

    	fav_check = checkFavorites(id);
    	if (fav_check != null) {
    		if (!fav_check.equals("")) {
            	String where = "contID = ?";

            	if (db.delete(Favorites_tbl, where, new String[] {String.valueOf(id)}) > 0) {
            		res = true;
            	}
    		}
    	}

    	return res;
    }

    /**
     * Returns the stored contID, or "" when the id is not a favorite.
     */
    public String checkFavorites(String id) {
        String b = "";

        String Where = "contID = ?";
        Cursor  cursor = db.query(Favorites_tbl, new String[] {"contID"}, Where, new String[] {String.valueOf(id)}, null, null, null);

        if (cursor.moveToFirst()) {
            b = cursor.getString(0);
        }

        cursor.close();
        return b;
    }

    public ArrayList<String> getFavorites() {
    	Cursor cursor = db.query(Favorites_tbl, new String[] {"contID"}, null, null, null, null, null);

    	ArrayList<String> favorites = new ArrayList<String>();

    	while (cursor.moveToNext()) {
    		favorites.add(cursor.getString(0));
    	}

    	cursor.close();
    	return favorites;
    }

    /**
     * Returns -1 when the contact is absent, otherwise the number of rows deleted.
     */
    public long deleteContact(Long contactid) {
        long r=-1;

        if (checkContact(contactid)) {
            String where = " id=" + contactid;

            r = db.delete(CONTACT_tbl, where, null);
        }

        return r;
    }

    /**
     * Deletes by row id, such as the one returned by checkContactPhone. The overload below deletes
     * every row with that phone text.
     */
    public int deleteContactPhoneNum(Long phoneId) {
    	return db.delete(CONTACTPhone_tbl, "id = " + phoneId.toString(), null);
    }

    public int deleteContactPhoneNum(String phone) {
    	return db.delete(CONTACTPhone_tbl, " phone= ?", new String[] {String.valueOf(phone)});
    }
    /**
     * Removes whole phone rows and returns how many were deleted. For an international number
     * given with the 011 prefix, such as 01144..., the second argument becomes +44..., so rows
     * saved in either form are removed; otherwise both arguments are the same number.
     */
    public int RemoveSmartDial(String phone){
    	int rtn_code = -1;

    	// Also match the "+" form of a number dialed with the 011 prefix
    	String phone2 = phone;
    	if(KekuUtil.isInternationalFormat(phone)){
			if(phone.startsWith("011")){
				phone2 = phone.replaceFirst("011", "+");
			}
    	}
    	
    	ContentValues Upd = new ContentValues();

        Upd.put("kekusmartdial", "");

        String where = "phone=? or phone=?";

        rtn_code = db.delete(CONTACTPhone_tbl, where, new String[] {String.valueOf(phone), String.valueOf(phone2)});

        return rtn_code;
    }
    /**
     * Returns true when CountryList has no US or UK row and the TimeStamp for the table is missing
     * or expired, meaning the list should be fetched. If either row is present it returns false
     * without looking at the timestamp.
     */
    public boolean checkCountryList() {
        boolean b = false;

        String Where = "ISO2='US' or ISO2='UK' ";
        Cursor  cursor = db.query(CountryList_tbl, new String[] {"ISO2"}, Where, null, null, null, null);

        if (cursor.moveToFirst())
            b = true;
        b = !b;
        
        cursor.close();

        if (b) {
        	b = DataExpired(CountryList_tbl);
        }

        return b;
    }

    /**
     * Follows the same rule as checkCountryList, using a DestPrefix row with countryID 223 as the
     * sign that the prefixes are loaded.
     */
    public boolean checkDestPrefix() {
        boolean b = false;

        String Where = "countryID='223'";
        Cursor  cursor = db.query(DestPrefix_tbl, new String[] {"countryID"}, Where, null, null, null, null);

        if (cursor.moveToFirst())
            b = true;
        b = !b;
        
        cursor.close();

        if (b) {
        	b = DataExpired(DestPrefix_tbl);
        }

        return b;
    }

    public boolean checkContact(Long contactid) {
        boolean b = false;

        Cursor cursor = db.query(CONTACT_tbl, new String[] {"id"}, "id=" + contactid.toString(), null, null, null, null);

        if (cursor.moveToFirst())
            b = true;
        
        cursor.close();
        return b;
    }

    /**
     * Uses a one-minute freshness window.
     */
    public boolean DataExpired(String tbl){
        return DataExpired(tbl,1);
    }

    /**
     * Returns true (expired) when tbl has no timestamp, when reading it throws, or when
     * KekuUtil.DateDiff in minutes from that time to now is above minutes. A negative window
     * counts as 0. For example, with minutes 1 and a reported difference of 3, b stays true.
     */
    public boolean DataExpired(String tbl, int minutes){
        boolean b = true;
        Long t=(long)0, now=(long)0;

        if (minutes < 0) {
            minutes = 0;
        }

        Cursor cursor = db.query(TimeStamp_tbl, new String[] {"TimeUpdated"}, "Table_name=?", new String[] {String.valueOf(tbl)}, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                t = cursor.getLong(0);
                now = System.currentTimeMillis();

                if (KekuUtil.DateDiff("mi", t, now) <= minutes) {
                    b=false;
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            cursor.close();
        }

        return b;
    }

    /**
     * Returns the row id of the first row with this phone, or -2 when none matches.
     */
    public Long checkContactPhone(String phone) {
        Long b = (long) -2;

        String Where = "phone=?";
        Cursor  cursor = db.query(CONTACTPhone_tbl, new String[] {"id"}, Where, new String[] {phone.toString()}, null, null, null);

        if (cursor.moveToFirst()) {
            b = cursor.getLong(0);
        }

        cursor.close();
        return b;
    }

    /**
     * Returns the Keku id stored for a contact id, or "" when the contact is unknown.
     */
    public String getKekuId(Long contactId) {
        String b = "";

        Cursor cursor = db.query(CONTACT_tbl, new String[] {"kekuid"}, "id=" + contactId.toString(), null, null, null, null);

        if (cursor.moveToFirst())
            b = cursor.getString(0);
        
        cursor.close();
        return b;
    }

    /**
     * The reverse of getKekuId: returns the contact id for a Keku id, or "".
     */
    public String getContactId(Long kekuId) {
        String b = "";

        Cursor cursor = db.query(CONTACT_tbl, new String[] {"id"}, "kekuid=" + kekuId.toString(), null, null, null, null);

        if (cursor.moveToFirst())
            b = cursor.getString(0);
        
        cursor.close();
        return b;
    }

    /**
     * Clears the three lists and refills them in parallel, sorted by country name, so index i in
     * each list refers to the same country.
     */
    public void getCountry(ArrayList<String> country_ID, ArrayList<String> country, ArrayList<String> countryISO) {
    	country_ID.clear();
    	country.clear();
    	countryISO.clear();

    	country_ID.trimToSize();
    	country.trimToSize();
    	countryISO.trimToSize();

        Cursor cursor = db.query(CountryList_tbl,new String[] {"CountryID","CountryName","ISO2"}, null, null, null, null, "CountryName asc");
        while (cursor.moveToNext()) {
        	country_ID.add(cursor.getString(0));
        	country.add(cursor.getString(1));
        	countryISO.add(cursor.getString(2));
        }

        cursor.close();
    }

    /**
     * First looks for phone as a smart-dial code and, if found, returns it unchanged. Otherwise
     * treats it as a real number and returns its stored smart-dial code, or "" when neither
     * matches. Both queries add the same country condition when a login country is set.
     */
    public String GetSmartDial(String phone) {
        String b = "";

        String countryID = Settings.getLoginCountryID(context);
        String where = "kekusmartdial=?";
        String[] whereArgs = new String[] {String.valueOf(phone)};
        if (countryID!=null){
        	if (!countryID.equals("")){
        		where = where + " and countryID=?";
        		whereArgs = new String[] {String.valueOf(phone), countryID};
        	}
        }
        Cursor cursor = db.query(CONTACTPhone_tbl, new String[] {"phone","kekusmartdial"}, where, whereArgs, null, null, null);

        if (cursor.moveToFirst()) {
            b = phone;
            cursor.close();
        } else {
            where = "phone=?";
            if (countryID!=null){
            	if (!countryID.equals("")){
            		where = where + " and countryID=?";
            	}
            }
            // whereArgs is reused from the first query; it still fits because the second WHERE
            // adds the country clause under the same condition.
            cursor = db.query(CONTACTPhone_tbl, new String[] {"phone","kekusmartdial"}, where, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                b = cursor.getString(1);
            }
            cursor.close();
        }


        return b;
    }
    /**
     * Returns the phone number stored for a smart-dial code, limited to the login country when one
     * is set, or "" when none matches.
     */
    public String getPhoneFromSmartdial(String smartdial) {
        String b = "";

        String countryID = Settings.getLoginCountryID(context);
        String where = "kekusmartdial=?";
        String[] whereArgs = new String[] {String.valueOf(smartdial)};
        if (countryID!=null){
        	if (!countryID.equals("")){
        		where = where + " and countryID=?";
        		whereArgs = new String[] {String.valueOf(smartdial), countryID};
        	}
        }
        Cursor cursor = db.query(CONTACTPhone_tbl, new String[] {"phone","kekusmartdial"}, where, whereArgs, null, null, null);

        if (cursor.moveToFirst())
            b = cursor.getString(0);
        
        cursor.close();
        return b;
    }


    /**
     * onCreate builds all five tables on a fresh install. onUpgrade only adds Favorites and
     * Messages when they are missing, leaving existing tables and rows as they are.
     */
    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + CONTACT_tbl + "(id INTEGER PRIMARY KEY,kekuid INTEGER,TimeUpdated Long)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + CONTACTPhone_tbl + "(id INTEGER PRIMARY KEY,phone text, phoneidkeku INTEGER,kekucontactid INTEGER, kekusmartdial text, countryID INTEGER)");
            // TimeStamp has no key; UpdateTimeStamp keeps one row per name by deleting before it
            // inserts.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TimeStamp_tbl + "(Table_name text, TimeUpdated Long)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Favorites_tbl + "(contID INTEGER PRIMARY KEY)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Messages_tbl + "(orderID text PRIMARY KEY, contactID text, contactName text, contactPhone text, date text, status text, message text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Favorites_tbl + "(contID INTEGER PRIMARY KEY)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Messages_tbl + " (orderID text PRIMARY KEY, contactID text, contactName text, contactPhone text, date text, status text, message text)");
        }
    }
}
