/*
 * Maps ContactStruct objects to and from the contacts table through a shared DatabaseHelper. Each
 * public method gets the writable database, runs a single insert, update, delete or query, and
 * then calls databaseHelper.close(), so no connection is kept between calls. The static strings
 * hold the table schema, the column-adding ALTER statements, the indexes, and an insert trigger
 * that gives each new contact a row in MESSAGES_SUMMARY_TABLE. Read methods turn cursor rows into
 * ContactStruct objects by column name. Most of them catch exceptions and return a default (an
 * empty or partial list, null, -1 or "").
 */
package com.bridenix.database.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridenix.database.DatabaseHelper;
import com.bridenix.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ContactsDatabaseHelper
{
	// Contacts attributes
	private DatabaseHelper databaseHelper = null;

	// Table attributes
	public final static String TABLE_NAME			= "CONTACTS_TABLE";
	public final static String PRIMARY_KEY			= "PRIMARY_KEY";
	public final static String CONTACT_NAME			= "CONTACT_NAME";
	public final static String	CONTACT_URI			= "CONTACT_URI";
	public final static String	CONTACT_CERTIFICATE	= "CONTACT_CERTIFICATE";
	public final static String	CONTACT_AVAILABILITY = "CONTACT_AVAILABILITY";
	public final static String	CITY = "CITY";
	public final static String	ORGANIZATION = "ORGANIZATION";
	public final static String	ORGANIZATION_UNIT = "ORGANIZATION_UNIT";
	public final static String	SERIAL = "SERIAL";
	public final static String	MAIL = "MAIL";
	public final static String	TITLE = "TITLE";
	public final static String HIDDEN = "HIDDEN";
	public final static String LAST_SEEN = "LAST_SEEN";

	/**
	 * HIDDEN and LAST_SEEN are not in CREATE_CONTACTS_TABLE, so these ALTER statements are what
	 * add them. The CITY and ORGANIZATION ones must only run on a table that lacks those columns,
	 * because CREATE_CONTACTS_TABLE already defines them.
	 */
	public final static String ADD_HIDDEN_COLUMN = "ALTER TABLE " + TABLE_NAME +
			" ADD COLUMN " + HIDDEN + " BOOLEAN DEFAULT FALSE";
	public final static String ADD_LAST_SEEN_COLUMN = "ALTER TABLE " + TABLE_NAME +
			" ADD COLUMN " + LAST_SEEN + " BIGINT DEFAULT -1";
	public final static String ADD_CITY_COLUMN = "ALTER TABLE " + TABLE_NAME +
			" ADD COLUMN " + CITY + " VARCHAR(64) DEFAULT 'N/A'";
	public final static String ADD_ORGANIZATION_COLUMN = "ALTER TABLE " + TABLE_NAME +
			" ADD COLUMN " + ORGANIZATION + " VARCHAR(128) DEFAULT 'N/A'";
	public final static String ADD_ORGANIZATION_UNIT_COLUMN = "ALTER TABLE " + TABLE_NAME +
			" ADD COLUMN " + ORGANIZATION_UNIT + " VARCHAR(128) DEFAULT 'N/A'";
	/**
	 * COLLATE NOCASE sorts names without regard to letter case, so "alice" and "Bob" sort as a, b.
	 */
	public  final static String SELECT_ALL_CONTACTS = "SELECT *  FROM " + TABLE_NAME + " ORDER BY " + CONTACT_NAME + " COLLATE NOCASE ASC";
	/**
	 * Only rows whose availability is 1 (CONTACT_AVAILABLE) are returned, with the same
	 * case-insensitive name order.
	 */
	public  final static String SELECT_AVAILABLE_CONTACTS = "SELECT *  FROM " + TABLE_NAME + " WHERE " + CONTACT_AVAILABILITY 
																  + " = 1 ORDER BY " + CONTACT_NAME + " COLLATE NOCASE ASC";
	
	// Contacts indexes
	public final static String	CONTACTS_INDEX_CONTACT_URI_NAME	= "CONTACTS_INDEX_CONTACT_URI_NAME";
	public final static String		CREATE_CONTACTS_INDEX_CONTACT_URI					= "CREATE INDEX "						 +
																							CONTACTS_INDEX_CONTACT_URI_NAME + " ON " +
																							TABLE_NAME						+ " (" +
																							CONTACT_URI						+ ");";
	
	public final static String	CONTACTS_INDEX_CONTACT_AVAILABILITY_NAME	= "CONTACTS_INDEX_CONTACT_AVAILABILITY_NAME";
	public final static String		CREATE_CONTACTS_INDEX_CONTACT_AVAILABILITY					= "CREATE INDEX "						 +
																							CONTACTS_INDEX_CONTACT_AVAILABILITY_NAME + " ON " +
																							TABLE_NAME						+ " (" +
																							CONTACT_AVAILABILITY						+ ");";									  


	// Contacts triggers: every new contact gets an empty messages summary row
	public final static String	CONTACTS_TRIGGER_AFTER_INSERT_NAME = "CONTACTS_TRIGGER_AFTER_INSERT_NAME";
	/**
	 * Runs after each insert into the contacts table and writes a summary row whose _id is the new
	 * PRIMARY_KEY, with zero counts and a DATE_MODIFIED of STRFTIME('%s','now'), the current time
	 * in Unix seconds.
	 */
	public final static String CREATE_CONTACTS_TRIGGER_AFTER_INSERT = "CREATE TRIGGER IF NOT EXISTS " +
																			CONTACTS_TRIGGER_AFTER_INSERT_NAME + " AFTER INSERT "  +
																			" ON " + TABLE_NAME + " BEGIN "		 +
																	   		" INSERT INTO MESSAGES_SUMMARY_TABLE" +
																	   		" ( _id" +
																	   		", ALL_MESSAGES_COUNT" +
																	   		", UNREAD_MESSAGES_COUNT" +
																	   		", DATE_MODIFIED" +
																			" ) " +
																	   		" VALUES ( "			  +
																	   		"NEW." + PRIMARY_KEY	  + // _id
																	   		" , 0"					  + // ALL_MESSAGES_COUNT
																	   		" , 0"					  + // UNREAD_MESSAGES_COUNT
																	   		" , STRFTIME('%s', 'now')" +  // DATE_MODIFIED
																			" ); END; ";


	/**
	 * Columns are created in this order, so with SELECT * the PRIMARY_KEY is column 0 and
	 * CONTACT_NAME is column 1, which uriToName depends on.
	 */
	public final static String	CREATE_CONTACTS_TABLE	= "CREATE TABLE IF NOT EXISTS " 			  + TABLE_NAME				  +
														  "("							    	          +
														  PRIMARY_KEY			  + " INTEGER PRIMARY KEY AUTOINCREMENT," +
														  CONTACT_NAME			  + " VARCHAR(50), "		  +
														  CONTACT_URI			  + " VARCHAR(50), "		  +
														  CONTACT_CERTIFICATE	  + " BLOB, "				  +
														  CONTACT_AVAILABILITY	  + " INTEGER, "			  +
														  CITY					  + " VARCHAR(64) DEFAULT 'N/A', " +
														  ORGANIZATION			  + " VARCHAR(128) DEFAULT 'N/A', " +
														  ORGANIZATION_UNIT		  + " VARCHAR(128) DEFAULT 'N/A', "   +
														  SERIAL				  + " VARCHAR(64) DEFAULT 'N/A', "   +
														  MAIL					  + " VARCHAR(64) DEFAULT 'N/A', "   +
														  TITLE					  + " VARCHAR(64) DEFAULT 'N/A' "	  +
														  ");";

	
	
	public ContactsDatabaseHelper(DatabaseHelper databaseHelper){
		this.databaseHelper = databaseHelper;
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails. The struct's
	 * own id is not written, so AUTOINCREMENT assigns the key and the caller must store the
	 * returned value with setId.
	 */
	public long addContact(ContactStruct contactStruct) {

		long result = -1;
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		
		// Contacts table
		ContentValues contactValues = getContentValuesForContact(contactStruct);
		result = database.insert(ContactsDatabaseHelper.TABLE_NAME, null, contactValues);

		databaseHelper.close();

		return result;
	}
	
	/**
	 * Returns the number of rows updated, or -1 without touching the table when the id is 0 or
	 * less. For example, a struct made with the id-less constructor (id -1) is never updated here.
	 */
	public int updateBuddy(ContactStruct contactStruct) {

		int result = -1;
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		
		// Contacts table
		ContentValues contactValues = getContentValuesForContact(contactStruct);
		if(contactStruct.getId() > 0){
			result = database.update(ContactsDatabaseHelper.TABLE_NAME, contactValues, ContactsDatabaseHelper.PRIMARY_KEY + "=" + contactStruct.getId(), null);
		}

		databaseHelper.close();

		return result;
	}

	/**
	 * PRIMARY_KEY, HIDDEN and LAST_SEEN are not included, so an update through updateBuddy leaves
	 * them unchanged and they change only through their own methods. Null getters are stored as
	 * SQL NULL, which replaces the 'N/A' column defaults.
	 */
	private ContentValues getContentValuesForContact(ContactStruct contactStruct) {
		ContentValues contactValues = new ContentValues();
		contactValues.put(ContactsDatabaseHelper.CONTACT_URI, contactStruct.getUri());
		contactValues.put(ContactsDatabaseHelper.CONTACT_NAME, contactStruct.getName());
		contactValues.put(ContactsDatabaseHelper.CONTACT_CERTIFICATE, contactStruct.getCertificate());
		contactValues.put(ContactsDatabaseHelper.CONTACT_AVAILABILITY, contactStruct.getAvailability());
		contactValues.put(ContactsDatabaseHelper.CITY, contactStruct.getContactCity());
		contactValues.put(ContactsDatabaseHelper.ORGANIZATION, contactStruct.getContactOrganization());
		contactValues.put(ContactsDatabaseHelper.ORGANIZATION_UNIT, contactStruct.getContactOrganizationUnit());
		contactValues.put(ContactsDatabaseHelper.MAIL, contactStruct.getMail());
		contactValues.put(ContactsDatabaseHelper.TITLE, contactStruct.getTitle());
		return contactValues;
	}

	public void deleteAllEntries(){
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		database.delete(TABLE_NAME, null, null);
		databaseHelper.close();
	}
	
	public void deleteBuddy(int contactId) {
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		// The id is passed as a bound argument; a missing id deletes nothing.
		database.delete(TABLE_NAME, "PRIMARY_KEY = ?", new String[] { String.valueOf(contactId) });
		databaseHelper.close();
	}

	public void deleteSuspendedContact(String contactUri) {
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		// String.valueOf turns a null uri into the text "null", so a null argument only matches
		// rows whose uri is that literal text.
		database.delete(TABLE_NAME, "CONTACT_URI = ?", new String[] { String.valueOf(contactUri) });
		databaseHelper.close();
	}

	/**
	 * Returns the contact name for the uri, the uri itself when no contact matches,
	 * or an empty string on error.
	 */
	public String uriToName(String uri) {
		// Starting from the uri makes it the result when no row matches.
		String name = uri;

		Cursor cursor = null;

		try {
			String sql = "SELECT * FROM " + TABLE_NAME + " WHERE CONTACT_URI=?";
			cursor = databaseHelper.getWritableDatabase().rawQuery(sql, new String[] { String.valueOf(uri) });

			if (cursor.moveToFirst()) {
				// Index 1 is CONTACT_NAME only because SELECT * follows the column order of
				// CREATE_CONTACTS_TABLE; reordering those columns would change what this returns.
				name = cursor.getString(1);
			}

		} catch (Exception e) {
			// Any failure, including a closed or missing database, yields an empty string instead
			// of the uri.
			name = "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			// Close database
			databaseHelper.close();
		}

		return name;
	}

	/**
	 * Sets LAST_SEEN on every row with this uri; the column exists only after ADD_LAST_SEEN_COLUMN
	 * has run. Failures are only logged.
	 */
	public void saveOnlineTimestamp(String uri, long timestamp) {
		SQLiteDatabase database = databaseHelper.getWritableDatabase();

		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put(LAST_SEEN, timestamp);
			database.update(TABLE_NAME, contentValues, CONTACT_URI + " = ?", new String[] { String.valueOf(uri) });
		} catch (Exception e) {
			Log.d(getClass().getName(), "saveOnlineTimestamp Exception: " + e.getMessage());
		} finally {
			databaseHelper.close();
		}
	}

	/**
	 * Returns -1 when no row matches or the query fails, the same value as the column default, so
	 * callers cannot tell "never seen" from an error.
	 */
	public long getLastOnlineTimeStamp(String uri) {
		long timestamp = -1;
		String query = "SELECT " + LAST_SEEN + " FROM " + TABLE_NAME + " WHERE " + CONTACT_URI + " = ?";
		
	    Cursor cursor = null;

		try {

			cursor = databaseHelper.getWritableDatabase().rawQuery(query, new String[] { String.valueOf(uri) });
			if (cursor.moveToFirst()) {
				timestamp = cursor.getLong(0);
			}
		} catch (Exception e) {
		} finally {
			if (null != cursor)
				cursor.close();
			databaseHelper.close();
		}
		return timestamp;
	}

	/**
	 * Unlike getBuddyList this includes hidden contacts and does not catch exceptions, so a query
	 * error reaches the caller.
	 */
	public List<ContactStruct> getAllContacts() {
		List<ContactStruct> contactList = new ArrayList<ContactStruct>();
		
		// Select All Query
		Cursor cursor = databaseHelper.getWritableDatabase().rawQuery(SELECT_ALL_CONTACTS, null);

		if(cursor.moveToFirst()){
			do {
				ContactStruct contact = new ContactStruct(cursor);
				contactList.add(contact);
			} while (cursor.moveToNext());
	    }

		cursor.close();

		databaseHelper.close();
		
		return contactList;
	}

	/**
	 * Hidden contacts are filtered out in Java after the query. If an exception occurs partway
	 * through, the rows collected so far are returned.
	 */
	public List<ContactStruct> getBuddyList() {
		List<ContactStruct> contactList = new ArrayList<ContactStruct>();

		// Select All Query
		Cursor cursor = null;

		try {
			cursor = databaseHelper.getWritableDatabase().rawQuery(SELECT_ALL_CONTACTS, null);

			if (cursor.moveToFirst()) {
				do {
					ContactStruct contact = new ContactStruct(cursor);
					if (!contact.isHidden()) {
						contactList.add(contact);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (null != cursor)
				cursor.close();
			databaseHelper.close();
		}
		
		return contactList;
	}

	/**
	 * Availability is filtered in SQL and hidden contacts in Java, so the result holds only
	 * visible contacts whose availability is 1.
	 */
	public List<ContactStruct> getAvailableBuddyList() {
		List<ContactStruct> contactList = new ArrayList<ContactStruct>();
		
		// Select available contacts query
		Cursor cursor = null;

		try {
			cursor = databaseHelper.getWritableDatabase().rawQuery(SELECT_AVAILABLE_CONTACTS, null);

			if (cursor.moveToFirst()) {
				do {
					ContactStruct contact = new ContactStruct(cursor);
					if (!contact.isHidden()) {
						contactList.add(contact);
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
		} finally {
			if (null != cursor)
				cursor.close();
			databaseHelper.close();
		}

		return contactList;
	}

	public void updateBuddyAvailability(String contactUri, int availability) {

		SQLiteDatabase database = databaseHelper.getWritableDatabase();

		// Update
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTACT_AVAILABILITY, availability);
		// Updates every row with this uri, so duplicate uris all get the new availability.
		database.update(TABLE_NAME, contentValues, CONTACT_URI + " = ?", new String[] { String.valueOf(contactUri) });

		databaseHelper.close();
	}

	public void updateBuddyHidden(String contactUri, boolean hidden) {
		SQLiteDatabase database = databaseHelper.getWritableDatabase();

		// Update
		ContentValues contentValues = new ContentValues();
		// The boolean is stored as 1 or 0, which the ContactStruct cursor constructor reads back
		// as hidden when greater than 0.
		contentValues.put(HIDDEN, hidden );
		database.update(TABLE_NAME, contentValues, CONTACT_URI + " = ?", new String[] { String.valueOf(contactUri) });

		databaseHelper.close();
	}

	public ContactStruct getContactWithUri(String uri) {
		ContactStruct contact = null;
		
		// A null or empty uri returns null without opening the database.
		if(uri != null && !uri.equalsIgnoreCase("")) {
			String query = "SELECT * FROM " + TABLE_NAME + " WHERE CONTACT_URI = ?";
			Cursor cursor = null;
			try {
				cursor = databaseHelper.getWritableDatabase().rawQuery(query, new String[] { uri });
			
				// Only the first matching row is used when several rows share a uri.
				if (cursor.moveToFirst()) {
					contact = new ContactStruct(cursor);
				}
			} catch (Exception e) {
			} finally {
				if (null != cursor)
					cursor.close();
				databaseHelper.close();
			}


		}
		
		return contact;
	}

	/**
	 * Returns the certificate blob of the first row with this uri, or null when no row matches or
	 * the stored value is NULL.
	 */
	public byte[] getCertificate(String uri){
		final String query = "SELECT CONTACT_CERTIFICATE FROM " + TABLE_NAME + " WHERE CONTACT_URI = ?";

		Log.e("INVITATION", "URI:"+uri);

		Cursor cursor = null;
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		cursor = database.rawQuery(query, new String[] { String.valueOf(uri) });
		
		byte[] result = null;
		
		if (cursor.moveToFirst()) {
			result = cursor.getBlob(0);
			if (result != null)
				Log.e("INVITATION", "CERT:"+new String(result));
		}
		
		cursor.close();
		databaseHelper.close();
		
		return result;
	}
	
	public ContactStruct getContactWithId(int id) {
		ContactStruct contact = null;
		
		Cursor cursor = null;
		try {
			// The id is an int concatenated into the SQL, so the query text can only hold digits
			// and an optional minus sign.
			String query = "SELECT * FROM " + TABLE_NAME + " WHERE PRIMARY_KEY = " + id;
			cursor = databaseHelper.getWritableDatabase().rawQuery(query, null);
		
			if (cursor.moveToFirst()) {
				contact = new ContactStruct(cursor);
			}
		} catch (Exception e) {
			Log.d(getClass().getName(), "getContactWithId Exception: " + e.getMessage());
		} finally {
			if (null != cursor)
				cursor.close();
			// Guards the close so the finally block does not throw when no helper was supplied.
			if (null != databaseHelper)
				databaseHelper.close();
		}
		
		return contact;
	}
}
