/*
 * Reads and writes the message table of the SQLite database through a shared DatabaseHelper, and
 * holds the SQL text for the table, its indexes, its triggers and its added columns. Each
 * operation gets the writable database and runs a query, insert, update or delete, and most then
 * close the helper. The cursor-returning selects leave both the cursor and the helper open for the
 * caller. Rows go out as ContentValues built from a MessageStruct and come back as MessageStruct
 * objects built from cursors. The insert and delete triggers keep the counters in
 * MESSAGES_SUMMARY_TABLE, while updateMessageReadStatus sets the unread count itself inside a
 * transaction.
 */
package com.bridenix.database.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bridenix.database.DatabaseHelper;
import com.bridenix.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class MessagesDatabaseHelper {

	// Table Names
    public static final String TABLE_NAME = "MESSAGE_TABLE";
    // Table Columns
    public static final String PRIMARY_KEY = "_id";
    
    public static final String PARTNER_ID = "PARTNER_ID";
    public static final String TYPE = "TYPE";
    public static final String MESSAGE = "MESSAGE";
    public static final String DATE_CREATED = "DATE_CREATED";
    public static final String DATE_RECEIVED = "DATE_RECEIVED";
    public static final String READ_STATUS = "READ_STATUS";
    public static final String DELIVERY_STATUS = "DELIVERY_STATUS";
    public static final String CONTENT_TYPE = "CONTENT_TYPE";
    public static final String HASH = "HASH";
    
    public static final String HASH_INDEX = "IDX_MESSAGE";

	public static final String MESSAGES_INDEX_READ_STATUS_NAME = "MESSAGES_INDEX_READ_STATUS_NAME";
	public static final String MESSAGES_INDEX_DATE_CREATED_NAME = "MESSAGES_INDEX_DATE_CREATED_NAME";
	
	/**
	 * These two indexes cover the READ_STATUS and DATE_CREATED columns that
	 * deleteReadMessagesBeforeDate filters on.
	 */
	public static final String CREATE_MESSAGES_INDEX_READ_STATUS = "CREATE INDEX "
            + MESSAGES_INDEX_READ_STATUS_NAME
            + " ON "
            + TABLE_NAME
            + " ("
            + READ_STATUS
            + ")" + ";";
	
	public static final String CREATE_MESSAGES_INDEX_DATE_CREATED = "CREATE INDEX "
            + MESSAGES_INDEX_DATE_CREATED_NAME
            + " ON "
            + TABLE_NAME
            + " ("
            + DATE_CREATED
            + ")" + ";";
	
    /**
     * Both triggers treat READ_STATUS as 0 or 1. Inserting an unread row (0) adds 1 to the
     * partner's unread count and a read row (1) adds 0; deleting an unread message takes 1 off and
     * deleting a read one takes 0. The summary row is matched by its _id equal to the message's
     * PARTNER_ID, and an insert also sets DATE_MODIFIED to the new row's DATE_RECEIVED.
     */
    public static final String MESSAGES_TRIGGER_AFTER_DELETE_NAME = "MESSAGES_TRIGGER_AFTER_DELETE_NAME";
    public static final String MESSAGES_TRIGGER_AFTER_INSERT_NAME = "MESSAGES_TRIGGER_AFTER_INSERT_NAME";
    
    // keeps the message counters of the summary table in step after a delete
    public static final String CREATE_MESSAGES_TRIGGER_AFTER_DELETE = "CREATE TRIGGER IF NOT EXISTS "
            + MESSAGES_TRIGGER_AFTER_DELETE_NAME
            + " AFTER DELETE "
            + " ON "
            + TABLE_NAME
            + " BEGIN "
            + " UPDATE "
            + "MESSAGES_SUMMARY_TABLE"
            + " SET "
            + "ALL_MESSAGES_COUNT"
            + " = "
            + "ALL_MESSAGES_COUNT"
            + " - 1 "
            + "," +  "UNREAD_MESSAGES_COUNT" 
            + " = " + "UNREAD_MESSAGES_COUNT" 
            + " - 1 + OLD."
                + READ_STATUS
            + " WHERE "
            + "_id"
            + " = "
            + "OLD."
            	+ PARTNER_ID
            + "; END; ";

    // keeps the message counters and modification date of the summary table in step after an insert
    public static final String CREATE_MESSAGES_TRIGGER_AFTER_INSERT = "CREATE TRIGGER IF NOT EXISTS "
            + MESSAGES_TRIGGER_AFTER_INSERT_NAME
            + " AFTER INSERT "
            + " ON "
            + TABLE_NAME
            + " BEGIN "
            + " UPDATE "
            + "MESSAGES_SUMMARY_TABLE"
            + " SET "
            + "ALL_MESSAGES_COUNT"
            + " = "
            + "ALL_MESSAGES_COUNT"
            + " + 1 "
            + "," +  "UNREAD_MESSAGES_COUNT" 
            + " = " + "UNREAD_MESSAGES_COUNT" 
            + " + 1 - NEW."
                + READ_STATUS
           	+ " ,"  + "DATE_MODIFIED" 
           	+ " = "  + "NEW." + DATE_RECEIVED
            + " WHERE "
            + "_id"
            + " = "
            + "NEW."
            	+ PARTNER_ID
            + "; END; ";
    
    // Table Create Statements
    // Messages table create statement
    public static final String CREATE_MESSAGES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + "(" + PRIMARY_KEY
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + PARTNER_ID
            + " INTEGER NOT NULL, " + TYPE + " INTEGER, " + MESSAGE
            + " BLOB, " + DATE_CREATED + " INTEGER, " + DATE_RECEIVED
            + " INTEGER, " + READ_STATUS + " INTEGER," + DELIVERY_STATUS
            + " INTEGER, "
            + "FOREIGN KEY (" + PARTNER_ID + ") REFERENCES " + "CONTACTS_TABLE" + "(" + "PRIMARY_KEY" +") "
            + ");";
    
    /**
     * Returns the message row plus the partner's CONTACT_URI and CONTACT_NAME. Because this is an
     * inner join, a message whose PARTNER_ID has no matching contact row yields no row at all.
     */
    public static final String SELECT_MESSAGE_SQL_QUERY = "SELECT "
    		+ MessagesDatabaseHelper.TABLE_NAME + ".* , "
    		+ "CONTACTS_TABLE"
    		+ "."+ "CONTACT_URI" 
    		+ ", " + "CONTACTS_TABLE"
    		+ "."+ "CONTACT_NAME" 
            + " FROM "
            + MessagesDatabaseHelper.TABLE_NAME
            + " JOIN "
            + "CONTACTS_TABLE"
            + " ON "
            + MessagesDatabaseHelper.TABLE_NAME
            + "."
            + PARTNER_ID
            + " = "
            + ("CONTACTS_TABLE"
            + "."+ "PRIMARY_KEY" )
            + " WHERE "
            + (MessagesDatabaseHelper.TABLE_NAME + "." + PRIMARY_KEY )
            + " = ?"
            + " ;";
    
    
    /**
     * The three placeholders are partner id, offset and row count, so an offset of 20 with 10 rows
     * returns the partner's 21st to 30th rows. With no ORDER BY clause, which rows those are is
     * left to SQLite.
     */
    public static final String SELECT_MESSAGES_DETAILS_SQL_QUERY = "SELECT * FROM "
            + MessagesDatabaseHelper.TABLE_NAME
            + " WHERE "
            + PARTNER_ID
            + " = ? " +
            " LIMIT ? , ?" +
            " ;";
    
    public static final String SELECT_ALL_MESSAGES_DETAILS_SQL_QUERY = "SELECT * FROM "
            + MessagesDatabaseHelper.TABLE_NAME
            + " WHERE "
            + PARTNER_ID
            + " = ?" +
            " ;";

    public static final String SELECT_MESSAGE_BY_HASH = "SELECT * FROM "
    		+ MessagesDatabaseHelper.TABLE_NAME
    		+ " WHERE "
    		+ HASH
    		+ " = ?" +
    		" ;";
    
    
    /**
     * Methods that finish their work close this helper before returning. insertRemoteEncryptedMsg
     * works on the database passed in, and the cursor-returning selectMessagesWithPartnerId
     * overloads leave the helper open.
     */
    private DatabaseHelper databaseHelper = null;
    
    
    /**
     * The base create statement has no CONTENT_TYPE or HASH column, so these ALTER statements add
     * them. Rows that existed before get CONTENT_TYPE 0 (TYPE_TEXT) and a NULL HASH.
     */
    public static final String ADD_CONTENT_TYPE_COLUMN = "ALTER TABLE "
    		+TABLE_NAME 
    		+" ADD COLUMN "
    		+CONTENT_TYPE
    		+" INTEGER DEFAULT "+MessageStruct.TYPE_TEXT;
    
    
    public static final String ADD_HASH_COLUMN="ALTER TABLE "
    		+TABLE_NAME 
    		+" ADD COLUMN "
    		+HASH
    		+" BLOB";
    
    /**
     * Makes HASH unique, so inserting a second row with the same non-null hash fails and insert
     * returns -1. SQLite lets any number of rows share a NULL hash.
     */
    public static final String ADD_HASH_INDEX = "CREATE UNIQUE INDEX "
    		+HASH_INDEX
    		+" ON "
    		+TABLE_NAME
    		+"("+HASH+")";
    
	public MessagesDatabaseHelper(DatabaseHelper databaseHelper) {
		super();
		this.databaseHelper = databaseHelper;
	}
	
	/**
	 * A negative id returns null without touching the database. Null also comes back when no row
	 * matches the id joined with its contact.
	 */
	public MessageStruct selectMessageWithId(int id) {
		
		if (id < 0) {
			return null;
		}
		
		MessageStruct messageStruct= null;
		
		SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
		
        Cursor c = db.rawQuery(SELECT_MESSAGE_SQL_QUERY,
                new String[] {String.valueOf(id)});
        if (c.moveToFirst()) {
            messageStruct = new MessageStruct(c);
        }

        c.close();
		this.databaseHelper.close();
		
		return messageStruct;
	}
	
	public MessageStruct selectMessageWithHash(byte[] hash) {
		
		if (hash == null) {
			return null;
		}
		
		MessageStruct messageStruct= null;
		
		SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
		
		// the blob column is compared through its hex text, since query arguments are bound as strings
		StringBuilder hashHex = new StringBuilder();
		// Formatter treats a Byte as unsigned for %X, so the bytes 0x0A and -1 become "0AFF",
		// which matches SQLite's uppercase HEX() output for the stored blob.
		for (byte b : hash) {
			hashHex.append(String.format("%02X", b));
		}
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE HEX(" + HASH + ") = ? ;",
                new String[] {hashHex.toString()});
        if (c.moveToFirst()) {
            messageStruct = new MessageStruct(c);
        }

        c.close();
		this.databaseHelper.close();
		
		return messageStruct;
		
	}
	
	/**
	 * Returns the new row id cast to int. It returns -1 when SQLiteDatabase.insert reports
	 * failure, such as a duplicate hash, or when an exception is thrown and logged.
	 */
	public int insertMessage(MessageStruct messageStruct) {
		
		int messageId = -1;
		try {
			messageId = (int) this.databaseHelper.getWritableDatabase().insert(
					TABLE_NAME, null, getContentValuesForMessage(messageStruct));
			this.databaseHelper.close();
			
		} catch (Exception e) {
			Log.e(getClass().getName(), "insertMessage Exception", e);
		}
		return messageId;
	}
	
	/**
	 * msgId (messages table), MESSAGE_ENCRYPTION (message in binary after encryption)
	 */
	public int insertRemoteEncryptedMsg(SQLiteDatabase db ,int msgId, byte[] sentMsgEncryption) {
		// Uses the caller's database and neither opens nor closes it, so the insert joins whatever
		// transaction the caller holds, as in the two-argument insertMessage. The encrypted copy
		// uses the message's id as its _id.
		ContentValues cv = new ContentValues();
		cv.put("_id", msgId);
		cv.put("MESSAGE_ENCRYPTION", sentMsgEncryption);
		int rowId = (int) db.insert("MESSAGES_SEND_ENCRYPTION_TABLE",
				null, cv);
		return rowId;
	}
	
/**
 * Inserts the message and its encrypted copy in one transaction. setTransactionSuccessful is
 * reached only when both inserts return a row id; otherwise endTransaction rolls both back. On
 * success the returned value is the second insert's result, and any exception is dropped without
 * logging.
 */
public int insertMessage(MessageStruct messageStruct, byte[] sentMsgEncryption) {
		
		int messageId = -1;
		
		SQLiteDatabase wdb = this.databaseHelper.getWritableDatabase();
		wdb.beginTransaction();
		
		try {
			messageId = (int) wdb.insert(
					TABLE_NAME, null, getContentValuesForMessage(messageStruct));
			if (messageId != -1) {// message was inserted successfully
				
				messageId = this.insertRemoteEncryptedMsg(wdb, messageId, sentMsgEncryption);
				if (messageId != -1) {
					wdb.setTransactionSuccessful();
				}
			}
			
		} catch (Exception e) {
		}
		wdb.endTransaction();
		this.databaseHelper.close();
		return messageId;
	}
	
	/**
	 * Writes every column from the struct back to its row. An id of 0 or below returns -1 without
	 * writing; otherwise the result is the number of rows changed, which is 0 when no row has that
	 * id.
	 */
	public int updateMessage(MessageStruct messageStruct) {
		int updateRes = -1;
		SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
		ContentValues values = getContentValuesForMessage(messageStruct);
		if (messageStruct.getId() > 0) {
			updateRes = db.update(TABLE_NAME, values, PRIMARY_KEY + "="
					+ messageStruct.getId(), null);
		}
		
		this.databaseHelper.close();// Closing database connection

		return updateRes;
	}

	
	
	
	/**
	 * Leaves out the id, so inserts get the next AUTOINCREMENT key and updates never change the
	 * key. A null message or hash is stored as SQL NULL.
	 */
	ContentValues getContentValuesForMessage(MessageStruct messageStruct) {
		ContentValues values = new ContentValues();
		values.put(PARTNER_ID, messageStruct.getPartnerId());
		values.put(TYPE, messageStruct.getType());
		values.put(MESSAGE, messageStruct.getMessage());
		values.put(DATE_CREATED, messageStruct.getDateCreated());
		values.put(DATE_RECEIVED, messageStruct.getDateReceived());
		values.put(READ_STATUS, messageStruct.getReadStatus());
		values.put(DELIVERY_STATUS, messageStruct.getDeliveryStatus());
		values.put(CONTENT_TYPE, messageStruct.getContentType());
		values.put(HASH, messageStruct.getHash());
		
		return values;
	}
	
	/**
	 * A null where clause removes every message row, and the after-delete trigger, once installed,
	 * runs once for each removed row.
	 */
	public void deleteAllEntries() {
		SQLiteDatabase sqliteDb = this.databaseHelper.getWritableDatabase();
		sqliteDb.delete(TABLE_NAME, null, null);
		
		this.databaseHelper.close();
	}

	/**
	 * The id is bound as a string argument, and an id with no row deletes nothing.
	 */
	public void deleteMessage(int messageId) {
		SQLiteDatabase sqliteDb = this.databaseHelper.getWritableDatabase();
		// Deleting a message will cause updating the summary table as well
		sqliteDb.delete(TABLE_NAME, PRIMARY_KEY + " = ?", 
				new String[]{String.valueOf(messageId)});
		
		this.databaseHelper.close();// Closing database connection
	}
	
	/**
	 * deletes all the messages of partnerId
	 */
	public void deleteMessagesWithPartnerId (int partnerId) {
		// Ids of 0 or below return at once without opening the database.
		if (partnerId <= 0) {
			return;
		}
		
		SQLiteDatabase sqliteDb = this.databaseHelper.getWritableDatabase();
		if (sqliteDb == null) {
			return;
		}
		
		// enable FOREIGN-KEY constraint
		sqliteDb.execSQL("PRAGMA foreign_keys=ON"); 
		
		// delete the messages
		
		sqliteDb.delete(TABLE_NAME, PARTNER_ID + " = ?", 
				new String[]{String.valueOf(partnerId)});
		
		this.databaseHelper.close();
	}
	
	/*
	 * delete all read messages before a date *dateInSec in seconds. Exclude messages for *partnerIdExclude,
	 * if *partnerIdExclude is different than -1.
	 */
	public int deleteReadMessagesBeforeDate (int dateInSec, int partnerIdExclude) {
		SQLiteDatabase sqliteDb = this.databaseHelper.getWritableDatabase();
		if (sqliteDb == null) {
			return -1;
		}
		// With partnerIdExclude 7 and dateInSec 1000, the where clause becomes DATE_CREATED < 1000
		// AND READ_STATUS = 1 AND PARTNER_ID <> 7. With -1 the partner condition is left out, and
		// every partner's read messages before that date are removed.
		String partnerIdClause = partnerIdExclude == -1? "": "AND "+PARTNER_ID+" <> "+partnerIdExclude;
		// enable FOREIGN-KEY constraint
		sqliteDb.execSQL("PRAGMA foreign_keys=ON"); 
		
		// delete the messages
		int numOfDeletedMessages = sqliteDb.delete(TABLE_NAME, DATE_CREATED + " < " + dateInSec 
				+ " AND " + READ_STATUS + " = " + MessageStruct.READ
				+ " " + partnerIdClause, null);
				
		this.databaseHelper.close();
		
		// The count comes from delete, so 0 means nothing matched; -1 is returned only when
		// getWritableDatabase gave null.
		return numOfDeletedMessages;
	}
	
	
	/**
	 * The caller owns the returned cursor and must close it, and the helper stays open here.
	 * getMessagesListWithPartnerId does both once it has read the rows.
	 */
	public Cursor selectMessagesWithPartnerId(int partnerId, int startIndex, int numberOfRows) {
		SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        Cursor c = db.rawQuery(SELECT_MESSAGES_DETAILS_SQL_QUERY,
                new String[] {String.valueOf(partnerId), String.valueOf(startIndex), String.valueOf(numberOfRows)});
		return c;
	}	
	
/**
 * Same contract as the paged overload, but returns every message of the partner.
 */
public Cursor selectMessagesWithPartnerId(int partnerId) {
		
		SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        Cursor c = db.rawQuery(SELECT_ALL_MESSAGES_DETAILS_SQL_QUERY,
                new String[] {String.valueOf(partnerId)});
        
		return c;
	}
	
	/**
	 * Builds one MessageStruct per row, so an empty result gives an empty list. Both the cursor
	 * and the helper are closed before returning.
	 */
	public List<MessageStruct> getMessagesListWithPartnerId(int partnerId,
			int startIndex, int numberOfRows) {
		List<MessageStruct> messagesList = new ArrayList<MessageStruct>();
		
        Cursor cursor = this
        				.selectMessagesWithPartnerId(partnerId, 
        						startIndex, numberOfRows);
		
		// looping through all rows and adding to list
		if (cursor != null && cursor.moveToFirst()) {
			do {
				messagesList.add(new MessageStruct(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		this.databaseHelper.close();
		
		return messagesList;
	}
	
	/**
	 * Unpaged form of the list above, with the same closing of cursor and helper.
	 */
	public List<MessageStruct> getMessagesListWithPartnerId(int partnerId) {
		List<MessageStruct> messagesList = new ArrayList<MessageStruct>();
		
        Cursor cursor = this.selectMessagesWithPartnerId(partnerId);
		
		// looping through all rows and adding to list
		if (cursor != null && cursor.moveToFirst()) {
			do {
				messagesList.add(new MessageStruct(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		this.databaseHelper.close();
		
		return messagesList;
	}	
	
	/**
	 * Changes only DATE_RECEIVED; an id with no row updates nothing and raises no error.
	 */
	public void updateMessageDateReceived(int messageId, int dateReceived) {
		SQLiteDatabase sqliteDb = this.databaseHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(DATE_RECEIVED, dateReceived);
		
		sqliteDb.update(TABLE_NAME, values, PRIMARY_KEY + "="
				+ messageId, null);
		
		this.databaseHelper.close();// Closing database connection
	}

	/**
	 * The status is written as given. Any other status, such as DELIVERY_STATUS_TIMEOUT or
	 * DELIVERY_STATUS_IN_PROGRESS, keeps the earlier DATE_RECEIVED.
	 */
	public void updateMessageDeliveryStatus(int deliveryStatus, int messageId) {
		SQLiteDatabase sqliteDb = this.databaseHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(DELIVERY_STATUS, deliveryStatus);
		if (deliveryStatus == MessageStruct.DELIVERY_STATUS_SENT) {
			// a sent message gets the current time in seconds as its date received
			values.put(DATE_RECEIVED, (int) (System.currentTimeMillis() / 1000));
		}
		sqliteDb.update(TABLE_NAME, values, PRIMARY_KEY + "="
				+ messageId, null);
		
		this.databaseHelper.close();// Closing database connection
	}
	
	/**
	 *  update the read status for all the messages of a partnerId
	 */
	public void updateMessageReadStatus(Boolean isRead, int partnerId) {
		// The where clause skips rows already in the target state, so marking as read changes only
		// unread rows. A null isRead throws on unboxing inside the try; the exception is caught,
		// the transaction rolls back and nothing changes.
		SQLiteDatabase sqliteDb = this.databaseHelper.getWritableDatabase();
		sqliteDb.beginTransaction();
		try {
			// update status for all messages with partnerId
			ContentValues values = new ContentValues();
			values.put(READ_STATUS, (isRead? MessageStruct.READ: MessageStruct.UNREAD));
			sqliteDb.update(TABLE_NAME, values, PARTNER_ID + "="
					+ partnerId+" AND "+READ_STATUS+" <> "+(isRead? MessageStruct.READ: MessageStruct.UNREAD) , null);
			
			// update summary table for number of unread messages
			ContentValues msgsSumValues = new ContentValues();
			// The message update fires no trigger, so the summary is set here: its unread count
			// becomes 0 when read, else the count of all the partner's messages.
			msgsSumValues.put("UNREAD_MESSAGES_COUNT", isRead ? 0 : DatabaseUtils.queryNumEntries(sqliteDb, TABLE_NAME,
					PARTNER_ID + " = ?", new String[] { String.valueOf(partnerId) }));
			// The summary row is found by _id equal to partnerId, the same key the triggers use.
			sqliteDb.update("MESSAGES_SUMMARY_TABLE", msgsSumValues,
					"_id" + "=" + partnerId, null);
			
			// Reached only when both updates run without an exception; otherwise endTransaction
			// rolls back the message and summary updates together.
			sqliteDb.setTransactionSuccessful();
		}
		catch (Exception e) {
			
		}
		sqliteDb.endTransaction();
		this.databaseHelper.close();// Closing database connection
	}
}
