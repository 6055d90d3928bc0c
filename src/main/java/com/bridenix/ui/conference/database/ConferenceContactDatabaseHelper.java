package com.bridenix.ui.conference.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridenix.database.DatabaseHelper;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.utils.Log;

import java.util.ArrayList;
import java.util.List;

/* 
 * This class is designed to manipulate the conference contact
 * many to many relationship table with contacts/conference rooms.
 * 
 * This class functions on a conference_room_id/contact_id, which contains 
 * which contacts are stored for this conference type. This data changes
 * when you add/remove
 * 
 * Conference Room Contact 
	  #Unique ID for each contact, foreign key for room it is in.
 	  CREATE TABLE IF NOT EXISTS CONF_CONTACT ( 
 	  CONF_CONTACT_ID INTEGER PRIMARY KEY AUTOINCREMENT, 
 	  CONF_ID INTEGER, 
 	  USER_ID INTEGER,
			 	 FOREIGN KEY(CONF_ID) REFERENCES CONFERENCE(CONF_ROOM_ID), 
			 	 FOREIGN KEY (USER_ID) REFERENCES CONTACTS_TABLE(PRIMARY_KEY)); 
 */

public class ConferenceContactDatabaseHelper {
	public static final String TABLE_NAME = "CONF_CONTACT";
	public static final String CONF_ID = "CONF_ID";
	public static final String CONF_CONTACT_ID = "CONF_CONTACT_ID";
	public static final String USER_ID = "USER_ID";
	
	private DatabaseHelper databaseHelper = null;
	
	public ConferenceContactDatabaseHelper(DatabaseHelper dbh) {
		databaseHelper = dbh;
	}
	
	/**
	 * Nothing makes (CONF_ID, USER_ID) unique, so addContact can store the same pair more than
	 * once.
	 */
	public static final String CREATE_CONFERENCE_CONTACT_TABLE = 
			 	 "CREATE TABLE IF NOT EXISTS CONF_CONTACT ( "
			 	 + CONF_CONTACT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			 	 + CONF_ID + " INTEGER, "
			 	 + USER_ID + " INTEGER,"
			 	 
			     + "FOREIGN KEY(CONF_ID) REFERENCES CONFERENCE(CONF_ROOM_ID), "
			     
			     + "FOREIGN KEY (USER_ID) REFERENCES CONTACTS_TABLE(PRIMARY_KEY)" 
				 +");" ;
	
	
	// Returns the newly inserted element's id
	public long addContact(long confRoomId, ContactStruct cs) {
		// -1 is returned for a null contact and for any failure, since SQLiteDatabase.insert also
		// returns -1 on error.
		long res = -1;
		if(cs == null)
			return res;
		
		try {			
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			ContentValues values = new ContentValues();	
			
			values.put(USER_ID, cs.getId());
			values.put(CONF_ID, confRoomId);	
			
			res = db.insert(TABLE_NAME, null, values);
		}catch (Exception e) {
			Log.d(getClass().getName(), "addContact " + "Exception: " + e.getMessage());
		}finally {
			// Every method closes the helper when it finishes, so each call opens the database
			// anew.
			if(databaseHelper != null)
				databaseHelper.close();
		}
		
		Log.e(getClass().getName(), "addContact: contact id:" + res);
		
		return res;
	}
	
	public List<ContactStruct> getContacts(long confRoomId) {
		List<ContactStruct> list = new ArrayList<ContactStruct>();

		String selectQuery = "SELECT USER_ID FROM " + TABLE_NAME + " WHERE " + CONF_ID + " = " + confRoomId;
		Cursor cursor = null;		
		
		try {			
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			cursor = db.rawQuery(selectQuery, null);

			// No matching rows gives an empty list, and so does any failure of the query.
			if (cursor.moveToFirst()) {
				do {			
					try {
						int userId = cursor.getInt(0);
						Log.d(getClass().getName(), "Get contact with userId=" + userId);
						ContactStruct cs = ServiceProvider.getDatabaseProvider().getContactsDBHelper().getContactWithId(userId);
						// Hidden contacts are left out. An entry whose lookup throws is skipped
						// without stopping the loop.
						if(!cs.isHidden()) {
							list.add(cs);
						}
					}catch (Exception e) {
						// Just skip the invalid entry
					}
				} while (cursor.moveToNext());	
			}
		}catch (Exception e) {
			Log.d(getClass().getName(), "getContacts " + "Exception: " + e.getMessage());
		}finally {
			if(cursor != null)
				cursor.close();
			if(databaseHelper != null)
				databaseHelper.close();
		}
		
		return list;
	}
	
	public void deleteContact(long confRoomId, ContactStruct cs) {
		try {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();

			// This removes every row pairing the contact with the room, duplicates included. A
			// null cs throws here and is only logged.
			db.delete(TABLE_NAME, "USER_ID = ? "	
					+ " AND " + CONF_ID + " = ?", 
					new String[] { Integer.toString(cs.getId()) //User_Id
									,Long.toString(confRoomId)}); //Conference_Room_Id
		}catch (Exception e) {
			Log.d(getClass().getName(), "deleteContact " + "Exception: " + e.getMessage());
		}finally {
			if(databaseHelper != null)
				databaseHelper.close();
		}
	}
}
