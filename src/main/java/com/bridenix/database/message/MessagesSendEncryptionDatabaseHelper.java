/*
 * Reads and clears the stored encrypted copies of sent messages, through a DatabaseHelper shared
 * with the other message helpers. getMessageEncryption looks up one blob by message id.
 * getUnsentMessages joins every stored copy with its message row and partner contact, and turns
 * each result row into an UnsentMessageStruct that holds the bytes to send again. All three
 * methods go through the writable database.
 */
package com.bridenix.database.message;

import android.database.Cursor;

import com.bridenix.database.DatabaseHelper;
import com.bridenix.database.contacts.ContactsDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads MESSAGES_SEND_ENCRYPTION_TABLE: the encrypted form of each message we sent, keyed by the
 * message's _id. Rows are written by MessagesDatabaseHelper.insertMessage(MessageStruct, byte[]).
 * Each method closes the shared helper before returning.
 */
public class MessagesSendEncryptionDatabaseHelper {

	public static final String TABLE_NAME = "MESSAGES_SEND_ENCRYPTION_TABLE";
	public static final String PRIMARY_KEY = "_id";
	public static final String MESSAGE_ENCRYPTION = "MESSAGE_ENCRYPTION";

	/**
	 * Our own messages (TYPE ?) whose delivery status is not ? (sent), oldest first, with the
	 * partner's uri.
	 */
	private static final String SELECT_UNSENT_MESSAGES_SQL_QUERY = "SELECT "
			+ TABLE_NAME + "." + PRIMARY_KEY + ", " + TABLE_NAME + "." + MESSAGE_ENCRYPTION + ", "
			+ "M." + MessagesDatabaseHelper.DATE_CREATED + ", M." + MessagesDatabaseHelper.CONTENT_TYPE + ", "
			+ ContactsDatabaseHelper.TABLE_NAME + "." + ContactsDatabaseHelper.CONTACT_URI
			+ " FROM " + TABLE_NAME
			+ " JOIN " + MessagesDatabaseHelper.TABLE_NAME + " M ON M." + MessagesDatabaseHelper.PRIMARY_KEY
			+ " = " + TABLE_NAME + "." + PRIMARY_KEY
			+ " JOIN " + ContactsDatabaseHelper.TABLE_NAME + " ON M." + MessagesDatabaseHelper.PARTNER_ID
			+ " = " + ContactsDatabaseHelper.TABLE_NAME + "." + ContactsDatabaseHelper.PRIMARY_KEY
			+ " WHERE M." + MessagesDatabaseHelper.TYPE + " = ? AND M." + MessagesDatabaseHelper.DELIVERY_STATUS + " <> ?"
			+ " ORDER BY M." + MessagesDatabaseHelper.DATE_CREATED + ", " + TABLE_NAME + "." + PRIMARY_KEY;

	private DatabaseHelper databaseHelper = null;

	public MessagesSendEncryptionDatabaseHelper(DatabaseHelper databaseHelper) {
		this.databaseHelper = databaseHelper;
	}

	/**
	 * Returns null when the message has no stored encryption.
	 */
	public byte[] getMessageEncryption(int messageId) {
		byte[] encryption = null;

		// The id is bound as a string argument. Only the first matching row is read.
		Cursor c = databaseHelper.getWritableDatabase().rawQuery(
				"SELECT " + MESSAGE_ENCRYPTION + " FROM " + TABLE_NAME + " WHERE " + PRIMARY_KEY + " = ?",
				new String[] { String.valueOf(messageId) });
		if (c.moveToFirst()) {
			encryption = c.getBlob(0);
		}

		// The cursor is closed before the helper closes the database under it.
		c.close();
		databaseHelper.close();

		return encryption;
	}

	public List<UnsentMessageStruct> getUnsentMessages() {
		List<UnsentMessageStruct> unsentMessages = new ArrayList<UnsentMessageStruct>();

		// The two arguments fill the query's two placeholders in order: the sent type, then the
		// sent delivery status to exclude. The joins are inner, so a stored copy whose message or
		// contact row is gone is not returned.
		Cursor c = databaseHelper.getWritableDatabase().rawQuery(SELECT_UNSENT_MESSAGES_SQL_QUERY,
				new String[] { String.valueOf(MessageStruct.TYPE_SENT),
						String.valueOf(MessageStruct.DELIVERY_STATUS_SENT) });
		// No matching rows leaves the list empty, never null. The ORDER BY on date and then _id
		// keeps the resend order stable for messages created in the same second.
		if (c.moveToFirst()) {
			do {
				unsentMessages.add(new UnsentMessageStruct(c));
			} while (c.moveToNext());
		}

		c.close();
		databaseHelper.close();

		return unsentMessages;
	}

	public void deleteAllEntries() {
		// A null where clause deletes every row.
		databaseHelper.getWritableDatabase().delete(TABLE_NAME, null, null);
		databaseHelper.close();
	}
}
