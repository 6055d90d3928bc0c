/*
 * Builds and migrates one SQLite database of contacts, messages, per-contact message counts,
 * invitations, conferences and file-transfer records, and shares a single writable connection
 * among callers. The framework calls onCreate for a database with no stored version and onUpgrade
 * when the stored version is below the one passed to the constructor. Both paths send schema
 * changes through updateDB, which applies every migration step above a given old version in
 * ascending order. SQL triggers keep MESSAGES_SUMMARY_TABLE in step with inserts into contacts and
 * with inserts and deletes of messages. getWritableDatabase and close share a counter, so every
 * open must be matched by exactly one close.
 */
package com.bridenix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridenix.utils.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "BRIDENIX_DATABASE";
	/**
	 * Each constant names one migration step by the schema version it reaches, and the value is
	 * the step number plus two: DATABASE_VERSION_1 is 3 and DATABASE_VERSION_8 is 10. updateDB
	 * runs the block for a constant only when the old version is below that value.
	 */
	public static final int DATABASE_VERSION_1 = 3;
	public static final int DATABASE_VERSION_2 = 4;
	public static final int DATABASE_VERSION_3 = 5;
	public static final int DATABASE_VERSION_4 = 6;
	public static final int DATABASE_VERSION_5 = 7;
	public static final int DATABASE_VERSION_6 = 8;
	public static final int DATABASE_VERSION_7 = 9;
	public static final int DATABASE_VERSION_8 = 10;

	/**
	 * The shared connection: set by the getWritableDatabase call that lifts the counter to 1, and
	 * cleared when close brings the counter back to 0.
	 */
	private SQLiteDatabase mDatabase = null;
	/**
	 * Counts getWritableDatabase calls that have not yet been matched by a close call.
	 */
	private AtomicInteger mDatabaseCounter = new AtomicInteger();

	private static final int FIRST = 2;

	public DatabaseHelper(Context context) {
		// Version 10 is what the framework compares with the version stored in the file to choose
		// between onCreate and onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION_8);
	}

	/**
	 * Applies, in ascending order, every migration whose target version is above oldVersion. For
	 * example, oldVersion 7 runs the blocks for 8, 9 and 10, while oldVersion 10 runs none. Each
	 * block has its own try/catch. A failing statement skips only the rest of its own block, and
	 * the exception is only logged, so later blocks still run.
	 */
	private void updateDB(SQLiteDatabase db, final int oldVersion) {
		if (oldVersion < DATABASE_VERSION_2) {
			try {
				Log.d(getClass().getName(), "updateDB DB_V_2: Messages Trigger");
				String sql;
				// Dropping first replaces any older definition of the trigger, because the CREATE
				// below is a no-op under IF NOT EXISTS when a trigger of that name is present.
				sql = "DROP TRIGGER IF EXISTS MESSAGES_TRIGGER_AFTER_INSERT_NAME";
				db.execSQL(sql);
				// Each new message adds one to its partner's total and 1 - READ_STATUS to its
				// unread count. With READ_STATUS 0 both counts rise by one; with 1 only the total
				// does. DATE_MODIFIED takes the message's DATE_RECEIVED. The trigger only updates
				// an existing summary row whose _id equals the message's PARTNER_ID.
				sql = "CREATE TRIGGER IF NOT EXISTS MESSAGES_TRIGGER_AFTER_INSERT_NAME"
						+ " AFTER INSERT "
						+ " ON "
						+ "MESSAGE_TABLE"
						+ " BEGIN "
						+ " UPDATE "
						+ "MESSAGES_SUMMARY_TABLE"
						+ " SET "
						+ "ALL_MESSAGES_COUNT"
						+ " = "
						+ "ALL_MESSAGES_COUNT"
						+ " + 1 ,"
						+ "UNREAD_MESSAGES_COUNT"
						+ " = "
						+ "UNREAD_MESSAGES_COUNT"
						+ " + 1 - " + "NEW."
						+ "READ_STATUS" + " ,"
						+ "DATE_MODIFIED"
						+ " = " + "NEW."
						+ "DATE_RECEIVED"
						+ " WHERE " + "_id"
						+ " = " + "NEW."
						+ "PARTNER_ID" + "; END; ";

				db.execSQL(sql);
			} catch (Exception e) {
				Log.d(getClass().getName(), "updateDB DB_V_2 Exception: " + e.getMessage());
			}
		}
		if (oldVersion < DATABASE_VERSION_3) {
			try {
				// These three tables match the ones onCreate builds. IF NOT EXISTS leaves tables
				// that are already present untouched.
				Log.d(getClass().getName(),
						"updateDB DB_V_3: Create conference; Add user info");

				// Create Conference room table
				String sql = "CREATE TABLE IF NOT EXISTS CONFERENCE ( " +
							 "CONF_ROOM_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						     "CONF_ROOM_NUMBER" + " NVARCHAR(128) NOT NULL UNIQUE, " +
						     "CONF_ROOM_LABEL" + " NVARCHAR(256) NOT NULL UNIQUE);";

				db.execSQL(sql);

				// Create Conference Contact table
				sql = "CREATE TABLE IF NOT EXISTS CONF_CONTACT ( "
						+ "CONF_CONTACT_ID"
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "CONF_ID"
						+ " INTEGER, "
						+ "USER_ID"
						+ " INTEGER,"
						+ "FOREIGN KEY(CONF_ID) REFERENCES CONFERENCE(CONF_ROOM_ID), "
						+ "FOREIGN KEY (USER_ID) REFERENCES CONTACTS_TABLE(PRIMARY_KEY));";
				db.execSQL(sql);

				// Create Participants Conference table
				sql = "CREATE TABLE IF NOT EXISTS PARTICIPANT_CONFERENCES( "
						+ "PARTICIPANT_CONF_ID"
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "PARTICIPANT_CONF_LABEL NVARCHAR(128), "
						+ "PARTICIPANT_CONF_ROOM_NUMBER NVARCHAR(128) NOT NULL UNIQUE, "
						+ "PARTICIPANT_CONF_ADMIN_ID INTEGER,"
						+ "FOREIGN KEY(PARTICIPANT_CONF_ADMIN_ID) REFERENCES CONTACTS_TABLE(PRIMARY_KEY));";
				db.execSQL(sql);
			} catch (Exception e) {
				Log.d(getClass().getName(), "updateDB DB_V_3 Exception: " + e.getMessage());
			}

		}
		if (oldVersion < DATABASE_VERSION_4) {
			try {
				Log.d(getClass().getName(),
						"updateDB DB_V_4: Add hidden property");

				// Add hidden property to contacts and invitations tables
				String sql = "ALTER TABLE " + "CONTACTS_TABLE"
						+ " ADD COLUMN "
						+ "HIDDEN"
						+ " BOOLEAN DEFAULT FALSE";
				// Existing rows get HIDDEN = FALSE from the default. If this first ALTER throws,
				// for example because the column already exists, the three statements after it in
				// this block are skipped.
				db.execSQL(sql);

				sql = "ALTER TABLE "
						+ "INVITATION_RECEIVED"
						+ " ADD COLUMN "
						+ "HIDDEN"
						+ " BOOLEAN DEFAULT FALSE";
				db.execSQL(sql);

				sql = "ALTER TABLE " + "INVITATION_SENT"
						+ " ADD COLUMN "
						+ "HIDDEN"
						+ " BOOLEAN DEFAULT FALSE";
				db.execSQL(sql);

				// Add contact_name to InvitationSent
				sql = "ALTER TABLE "
						+ "INVITATION_SENT"
						+ " ADD COLUMN "
						+ "CONTACT_NAME"
						+ " VARCHAR(128) DEFAULT NULL";
				// Invitations that were already stored get a NULL CONTACT_NAME.
				db.execSQL(sql);

			} catch (Exception e) {
				Log.d(getClass().getName(), "updateDB DB_V_4 Exception: " + e.getMessage());
			}
		}

		if (oldVersion < DATABASE_VERSION_5) {
			try {
				Log.d(getClass().getName(),
						"updateDB DB_V_5: Add last_seen property");

				String sql = "ALTER TABLE "
						+ "CONTACTS_TABLE"
						+ " ADD COLUMN "
						+ "LAST_SEEN"
						+ " BIGINT DEFAULT -1";

				// Existing contacts get LAST_SEEN -1 from the default.
				db.execSQL(sql);

			} catch (Exception e) {
				Log.d(getClass().getName(), "updateDB DB_V_5 Exception: " + e.getMessage());
			}
		}

		if(oldVersion < DATABASE_VERSION_6) {
			try {
				Log.d(getClass().getName(),
						"updateDB DB_V_6: Add HASH column per each received message");

				String sql = "ALTER TABLE " + "MESSAGE_TABLE" + " ADD COLUMN " + "HASH" + " BLOB";
				db.execSQL(sql);

				// Messages stored before this step have a NULL HASH. SQLite lets a unique index
				// hold many NULLs, so the index builds over them. From then on, an insert whose
				// non-null HASH matches an existing row is rejected.
				sql = "CREATE UNIQUE INDEX " + "IDX_MESSAGE" + " ON " + "MESSAGE_TABLE" + "(" +
						"HASH" + ")";
				db.execSQL(sql);
			}
			catch(Exception e)
			{
				Log.d(getClass().getName(), "updateDB DB_V_6 Exception: " + e.getMessage());
			}
		}
		if(oldVersion < DATABASE_VERSION_7) {
			try {
				Log.d(getClass().getName(),
						"updateDB DB_V_7: Add message content_type property");
				String sql = "ALTER TABLE " + "MESSAGE_TABLE" + " ADD COLUMN " + "CONTENT_TYPE"
					+ " INTEGER DEFAULT 0";
				// Existing messages get CONTENT_TYPE 0 from the default.
				db.execSQL(sql);

				// This is the same definition onCreate uses, so a database created fresh already
				// has this table, and IF NOT EXISTS skips it.
				sql = "CREATE TABLE IF NOT EXISTS FILE_INFO_TABLE("
					+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "SIP_MESSAGE_ID INTEGER NOT NULL, "
					+ "FILE_SIZE BIGINT, "
					+ "FILE_PATH VARCHAR(256), "
					+ "FILE_NAME VARCHAR(128), "
					+ "FETCH_TOKEN VARCHAR(128), "
					+ "IS_DOWNLOADED BOOLEAN DEFAULT FALSE, "
					+ " FOREIGN KEY (SIP_MESSAGE_ID) REFERENCES MESSAGE_TABLE(_id) ON DELETE CASCADE" +
				        " );";
				db.execSQL(sql);

				// This statement has no IF NOT EXISTS, so it throws when the index is already
				// present, and the catch below logs that. Rows with a NULL FETCH_TOKEN do not
				// clash in this unique index.
				sql = "CREATE UNIQUE INDEX FETCH_TOKEN_INDEX ON FILE_INFO_TABLE(FETCH_TOKEN)";
				db.execSQL(sql);
			}
			catch(Exception e)
			{
				Log.d(getClass().getName(), "updateDB DB_V_7 Exception: " + e.getMessage());
			}
		}

		if(oldVersion < DATABASE_VERSION_8) {
			try {
				Log.d(getClass().getName(),
						"updateDB DB_V_8: Add conference last_accessed property");
				String sql = "ALTER TABLE " + "CONFERENCE" + " ADD COLUMN " + "CONF_LAST_ACCESSED"
						+ " BIGINT DEFAULT -1";
				// Existing conferences get CONF_LAST_ACCESSED -1 from the default.
				db.execSQL(sql);
			}
			catch(Exception e)
			{
				Log.d(getClass().getName(), "updateDB DB_V_8 Exception: " + e.getMessage());
			}
		}
	}

	/**
	 * Called once for a database with no stored version. It builds the version 5 schema with all
	 * tables, triggers and indexes, then calls updateDB to raise it to version 10. Triggers and
	 * indexes come after the tables because SQLite rejects both on a table that does not exist
	 * yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(getClass().getName(), "onCreate: Method was invoked!");

		String sql;

		// Create Contacts Table
		sql = "CREATE TABLE IF NOT EXISTS "
				+ "CONTACTS_TABLE"
				+ "("
				+ "PRIMARY_KEY"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "CONTACT_NAME"
				+ " VARCHAR(50), "
				+ "CONTACT_URI"
				+ " VARCHAR(50), "
				+ "CONTACT_CERTIFICATE"
				+ " BLOB, "
				+ "CONTACT_AVAILABILITY"
				+ " INTEGER, "
				+ "CITY"
				+ " VARCHAR(64) DEFAULT 'N/A', "
				+ "ORGANIZATION"
				+ " VARCHAR(128) DEFAULT 'N/A', "
				+ "ORGANIZATION_UNIT"
				+ " VARCHAR(128) DEFAULT 'N/A', "
				+ "SERIAL"
				+ " VARCHAR(64) DEFAULT 'N/A', "
				+ "MAIL"
				+ " VARCHAR(64) DEFAULT 'N/A', "
				+ "TITLE"
				+ " VARCHAR(64) DEFAULT 'N/A'" + " );";
		// CITY through TITLE default to the text 'N/A', so a contact inserted without them reads
		// back that string rather than NULL.
		db.execSQL(sql);

		// Create Message Table
		sql = "CREATE TABLE IF NOT EXISTS "
				+ "MESSAGE_TABLE"
				+ "("
				+ "_id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "PARTNER_ID"
				+ " INTEGER NOT NULL, "
				+ "TYPE"
				+ " INTEGER, "
				+ "MESSAGE"
				+ " BLOB, "
				+ "DATE_CREATED"
				+ " INTEGER, "
				+ "DATE_RECEIVED"
				+ " INTEGER, "
				+ "READ_STATUS"
				+ " INTEGER,"
				+ "DELIVERY_STATUS"
				+ " INTEGER,"
				+ " FOREIGN KEY ("
				+ "PARTNER_ID"
				+ ") REFERENCES "
				+ "CONTACTS_TABLE"
				+ "("
				+ "PRIMARY_KEY" + ")" + " );";
		// PARTNER_ID is required. The message triggers use it to find the contact's summary row to
		// update.
		db.execSQL(sql);

		// Create Message Summary Table
		sql = "CREATE TABLE IF NOT EXISTS "
				+ "MESSAGES_SUMMARY_TABLE"
				+ "("
				+ "_id"
				+ " INTEGER PRIMARY KEY, "
				+ "ALL_MESSAGES_COUNT"
				+ " INTEGER DEFAULT 0, "
				+ "UNREAD_MESSAGES_COUNT"
				+ " INTEGER DEFAULT 0, "
				+ "DATE_MODIFIED"
				+ " INTEGER," + " FOREIGN KEY ("
				+ "_id" + ") REFERENCES "
				+ "CONTACTS_TABLE" + " ("
				+ "PRIMARY_KEY" + ")" + " );";
		// Each summary row uses the contact's PRIMARY_KEY as its _id, giving one row per contact.
		// The contacts insert trigger below creates these rows.
		db.execSQL(sql);

		// Create Messages Send Encryption Table
		sql = "CREATE TABLE IF NOT EXISTS "
				+ "MESSAGES_SEND_ENCRYPTION_TABLE"
				+ "("
				+ "_id"
				+ " INTEGER PRIMARY KEY, "
				+ "MESSAGE_ENCRYPTION"
				+ " BLOB, FOREIGN KEY ("
				+ "_id"
				+ ") REFERENCES "
				+ "MESSAGE_TABLE"
				+ " ("
				+ "_id"
				+ ") ON DELETE CASCADE );";
		// Each row shares its _id with a MESSAGE_TABLE row. ON DELETE CASCADE removes it with that
		// message when SQLite foreign-key enforcement is enabled on the connection.
		db.execSQL(sql);

		// Create Invitations Received Table
		sql = "CREATE TABLE IF NOT EXISTS "
				+ "INVITATION_RECEIVED"
				+ "( "
				+ "_id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "INVITATION_ID"
				+ " BLOB, "
				+ "SENDER_URI"
				+ " VARCHAR(50), "
				+ "SENDER_CERTIFICATE"
				+ " BLOB, "
				+ "SENDER_NAME"
				+ " VARCHAR(50), "
				+ "STATUS"
				+ " INTEGER, "
				+ "RESPONSE_DATA"
				+ " BLOB" + " ) ";
		db.execSQL(sql);

		// Create Invitations Sent Table
		sql = "CREATE TABLE IF NOT EXISTS "
				+ "INVITATION_SENT"
				+ "( "
				+ "_id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "INVITATION_CONTENT"
				+ " BLOB, "
				+ "INVITATION_STATUS"
				+ " INTEGER, "
				+ "CONTACT_SERIAL_ID"
				+ " VARCHAR(50), "
				+ "INVITATION_ID"
				+ " BLOB" + " ) ";
		db.execSQL(sql);

		// Create Remove Contact Table
		sql = "CREATE TABLE IF NOT EXISTS "
				+ "DELETE_CONTACT"
				+ "( "
				+ "_id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "CONTACT_URI"
				+ " VARCHAR(50), "
				+ "DATA"
				+ " BLOB" + ") ";
		db.execSQL(sql);

		// Create Conference room table
		sql = "CREATE TABLE IF NOT EXISTS CONFERENCE ( " +
				"CONF_ROOM_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"CONF_ROOM_NUMBER" + " NVARCHAR(128) NOT NULL UNIQUE, " +
				"CONF_ROOM_LABEL" + " NVARCHAR(256) NOT NULL UNIQUE);";

		db.execSQL(sql);

		// Create Conference Contact table
		sql = "CREATE TABLE IF NOT EXISTS CONF_CONTACT ( "
				+ "CONF_CONTACT_ID"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "CONF_ID"
				+ " INTEGER, "
				+ "USER_ID"
				+ " INTEGER,"
				+ "FOREIGN KEY(CONF_ID) REFERENCES CONFERENCE(CONF_ROOM_ID), "
				+ "FOREIGN KEY (USER_ID) REFERENCES CONTACTS_TABLE(PRIMARY_KEY));";
		db.execSQL(sql);

		// Create Participants Conference table
		sql = "CREATE TABLE IF NOT EXISTS PARTICIPANT_CONFERENCES( "
				+ "PARTICIPANT_CONF_ID"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "PARTICIPANT_CONF_LABEL NVARCHAR(128), "
				+ "PARTICIPANT_CONF_ROOM_NUMBER NVARCHAR(128) NOT NULL UNIQUE, "
				+ "PARTICIPANT_CONF_ADMIN_ID INTEGER,"
				+ "FOREIGN KEY(PARTICIPANT_CONF_ADMIN_ID) REFERENCES CONTACTS_TABLE(PRIMARY_KEY));";
		db.execSQL(sql);

		// Create file_info_table
		sql = "CREATE TABLE IF NOT EXISTS FILE_INFO_TABLE("
				+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "SIP_MESSAGE_ID INTEGER NOT NULL, "
				+ "FILE_SIZE BIGINT, "
				+ "FILE_PATH VARCHAR(256), "
				+ "FILE_NAME VARCHAR(128), "
				+ "FETCH_TOKEN VARCHAR(128), "
				+ "IS_DOWNLOADED BOOLEAN DEFAULT FALSE, "
				+ " FOREIGN KEY (SIP_MESSAGE_ID) REFERENCES MESSAGE_TABLE(_id) ON DELETE CASCADE" +
				" );";
		// Created here already, so the version 9 step in updateDB finds this table present and
		// skips its CREATE TABLE.
		db.execSQL(sql);

		// Create Trigger AFTER INSERT INTO Contacts Table
		sql = "CREATE TRIGGER IF NOT EXISTS "
				+ "CONTACTS_TRIGGER_AFTER_INSERT_NAME"
				+ " AFTER INSERT "
				+ " ON "
				+ "CONTACTS_TABLE"
				+ " BEGIN "
				+ " INSERT INTO "
				+ "MESSAGES_SUMMARY_TABLE"
				+ " ( "
				+ "_id"
				+ ", "
				+ "ALL_MESSAGES_COUNT"
				+ ", "
				+ "UNREAD_MESSAGES_COUNT"
				+ ", "
				+ "DATE_MODIFIED"
				+ " ) "
				+ " VALUES ( "
				+ "NEW."
				+ "PRIMARY_KEY"
				+ " , 0 , 0 , STRFTIME('%s', 'now') ); END; ";

		// Inserting a contact adds its summary row with zero counts and DATE_MODIFIED set to the
		// current Unix time in seconds. The message triggers below only UPDATE, so this row must
		// exist before a contact's messages can change any count.
		db.execSQL(sql);

		// Create Trigger AFTER INSERT INTO Messages Table
		sql = "CREATE TRIGGER IF NOT EXISTS "
				+ "MESSAGES_TRIGGER_AFTER_INSERT_NAME"
				+ " AFTER INSERT "
				+ " ON "
				+ "MESSAGE_TABLE"
				+ " BEGIN "
				+ " UPDATE "
				+ "MESSAGES_SUMMARY_TABLE"
				+ " SET "
				+ "ALL_MESSAGES_COUNT"
				+ " = "
				+ "ALL_MESSAGES_COUNT"
				+ " + 1 ,"
				+ "UNREAD_MESSAGES_COUNT"
				+ " = "
				+ "UNREAD_MESSAGES_COUNT"
				+ " + 1 - " + "NEW."
				+ "READ_STATUS" + " ,"
				+ "DATE_MODIFIED" + " = "
				+ "NEW." + "DATE_RECEIVED"
				+ " WHERE " + "_id" + " = "
				+ "NEW." + "PARTNER_ID" + "; END; ";

		// Same definition as the version 4 step in updateDB. onCreate does not reach that step,
		// because it passes version 5 to updateDB.
		db.execSQL(sql);

		// Create Trigger AFTER DELETE From Messages Table
		sql = "CREATE TRIGGER IF NOT EXISTS "
				+ "MESSAGES_TRIGGER_AFTER_DELETE_NAME"
				+ " AFTER DELETE "
				+ " ON "
				+ "MESSAGE_TABLE"
				+ " BEGIN "
				+ " UPDATE "
				+ "MESSAGES_SUMMARY_TABLE"
				+ " SET "
				+ "ALL_MESSAGES_COUNT"
				+ " = "
				+ "ALL_MESSAGES_COUNT"
				+ " - 1 ,"
				+ "UNREAD_MESSAGES_COUNT"
				+ " = "
				+ "UNREAD_MESSAGES_COUNT"
				+ " - 1 + " + "OLD."
				+ "READ_STATUS" + " WHERE "
				+ "_id" + " = " + "OLD."
				+ "PARTNER_ID" + "; END; ";

		// Reverses the insert trigger: the total drops by one and the unread count drops by 1 -
		// READ_STATUS. For example, deleting an unread message with READ_STATUS 0 lowers both
		// counts by one, and deleting a read one lowers only the total. DATE_MODIFIED is left as
		// it was.
		db.execSQL(sql);

		// Create Index on Contact_URI Column in Contacts_Table
		sql = "CREATE INDEX "
				+ "CONTACTS_INDEX_CONTACT_URI_NAME" + " ON "
				+ "CONTACTS_TABLE" + " ("
				+ "CONTACT_URI" + ");";
		// Unlike the tables and triggers, these indexes have no IF NOT EXISTS, and an exception
		// from any of them is not caught inside onCreate.
		db.execSQL(sql);

		// Create Index on Availability Column in Contact_Table
		sql = "CREATE INDEX "
				+ "CONTACTS_INDEX_CONTACT_AVAILABILITY_NAME"
				+ " ON " + "CONTACTS_TABLE" + " ("
				+ "CONTACT_AVAILABILITY" + ");";
		db.execSQL(sql);

		// Create Index on DATE_CREATED Column in Messages_Table
		sql = "CREATE INDEX "
				+ "MESSAGES_INDEX_DATE_CREATED_NAME" + " ON "
				+ "MESSAGE_TABLE" + " ("
				+ "DATE_CREATED" + ");";
		db.execSQL(sql);

		// Create Index on READ_STATUS Column in Messages_Table
		sql = "CREATE INDEX "
				+ "MESSAGES_INDEX_READ_STATUS_NAME" + " ON "
				+ "MESSAGE_TABLE" + " ("
				+ "READ_STATUS" + ");";
		db.execSQL(sql);

		// Create Index on SENDER_URI Column in Invitations_Received_Table
		sql = "CREATE INDEX "
				+ "INVITATIONS_RECEIVED_INDEX_SENDER_URI_NAME"
				+ " ON " + "INVITATION_RECEIVED" + " ("
				+ "SENDER_URI" + ");";
		db.execSQL(sql);

		// Create Index on STATUS Column in Invitations_Received_Table
		sql = "CREATE INDEX "
				+ "INVITATIONS_RECEIVED_INDEX_STATUS_NAME"
				+ " ON "
				+ "INVITATION_RECEIVED"
				+ " ("
				+ "STATUS"
				+ ");";
		db.execSQL(sql);

		// Create Index on CONTACT_SERIAL_ID Column in Invitations_Sent_Table
		sql = "CREATE INDEX "
				+ "INVITATIONS_SENT_INDEX_CONTACT_SERIAL_NAME"
				+ " ON " + "INVITATION_SENT" + " ("
				+ "CONTACT_SERIAL_ID" + ");";
		db.execSQL(sql);

		// Create Index on INVITATION_ID Column in Invitations_Sent_Table
		sql = "CREATE INDEX "
				+ "INVITATIONS_SENT_INDEX_INVITATION_ID_NAME"
				+ " ON " + "INVITATION_SENT" + " ("
				+ "INVITATION_ID" + ");";
		db.execSQL(sql);

		// Create Index on INVITATION_STATUS Column in Invitations_Sent_Table
		sql = "CREATE INDEX "
				+ "INVITATIONS_SENT_INDEX_STATUS_NAME"
				+ " ON " + "INVITATION_SENT" + " ("
				+ "INVITATION_STATUS" + ");";
		db.execSQL(sql);

		// Create Index on CONTACT_URI Column in DELETE_CONTACT Table
		sql = "CREATE INDEX "
				+ "REMOVE_CONTACT_INDEX_CONTACT_URI_NAME"
				+ " ON " + "DELETE_CONTACT" + " ("
				+ "CONTACT_URI" + ");";
		db.execSQL(sql);

		// Apply the schema changes from version 6 on, which the tables above lack
		try {
			// Passing version 5 skips the steps for 4 and 5, whose tables and trigger were created
			// above. updateDB already catches per block; this outer catch keeps anything else from
			// leaving onCreate.
			updateDB(db, DATABASE_VERSION_3);
		} catch (Exception e) {

		}

	}

	/**
	 * Migration depends only on oldVersion; newVersion is only logged. For example, stored version
	 * 9 runs just the CONF_LAST_ACCESSED step. Any exception is swallowed here rather than passed
	 * to the framework.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(getClass().getName(), "onUpgrade: oldVersion=" + oldVersion + ", " +
				"newVersion=" + newVersion);
		try {
			updateDB(db, oldVersion);
		}
		catch (Exception e) {}
	}

	/**
	 * Reference-counted open: only the call that raises the counter from 0 to 1 opens a connection
	 * through the superclass, and every later call returns that same instance. This method and
	 * close are both synchronized on the helper, so an open cannot interleave with a close.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (mDatabaseCounter.incrementAndGet() == 1) {
			// Opening new database
			mDatabase = super.getWritableDatabase();
		}
		return mDatabase;
	}

	/**
	 * Each call undoes one getWritableDatabase call. Only the call that brings the counter to 0
	 * closes the connection and the superclass helper, so each open must be paired with exactly
	 * one close. Clearing mDatabase makes the next open obtain a fresh connection from the
	 * superclass.
	 */
	@Override
	public synchronized void close() {
		if (mDatabaseCounter.decrementAndGet() == 0) {
			// Closing database
			mDatabase.close();
			mDatabase = null;
			super.close();

		}
	}

}
