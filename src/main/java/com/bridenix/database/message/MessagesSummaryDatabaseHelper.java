package com.bridenix.database.message;

import android.database.Cursor;

import com.bridenix.database.DatabaseHelper;
import com.bridenix.database.contacts.ContactsDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads MESSAGES_SUMMARY_TABLE, one row per contact (_id = CONTACTS_TABLE.PRIMARY_KEY). The rows
 * are created and counted by the triggers DatabaseHelper installs; this class only reads them
 * (joined with the contact) and clears them. Each method closes the shared helper before returning.
 */
public class MessagesSummaryDatabaseHelper {

	public static final String TABLE_NAME = "MESSAGES_SUMMARY_TABLE";
	public static final String PRIMARY_KEY = "_id";
	public static final String ALL_MESSAGES_COUNT = "ALL_MESSAGES_COUNT";
	public static final String UNREAD_MESSAGES_COUNT = "UNREAD_MESSAGES_COUNT";
	public static final String DATE_MODIFIED = "DATE_MODIFIED";

	private static final String SELECT_SUMMARY_SQL_QUERY = "SELECT " + TABLE_NAME + ".*, "
			+ ContactsDatabaseHelper.TABLE_NAME + ".*"
			+ " FROM " + TABLE_NAME
			+ " JOIN " + ContactsDatabaseHelper.TABLE_NAME + " ON " + TABLE_NAME + "." + PRIMARY_KEY
			+ " = " + ContactsDatabaseHelper.TABLE_NAME + "." + ContactsDatabaseHelper.PRIMARY_KEY;

	private DatabaseHelper databaseHelper = null;

	public MessagesSummaryDatabaseHelper(DatabaseHelper databaseHelper) {
		this.databaseHelper = databaseHelper;
	}

	/**
	 * Returns null when the contact has no summary row.
	 */
	public MessagesSummaryStruct selectSummarizedMessagesForContactId(int contactId) {
		MessagesSummaryStruct summary = null;

		Cursor c = databaseHelper.getWritableDatabase().rawQuery(
				SELECT_SUMMARY_SQL_QUERY + " WHERE " + TABLE_NAME + "." + PRIMARY_KEY + " = ?",
				new String[] { String.valueOf(contactId) });
		if (c.moveToFirst()) {
			summary = new MessagesSummaryStruct(c);
		}

		c.close();
		databaseHelper.close();

		return summary;
	}

	/**
	 * The conversations of all contacts that are not hidden, most recently changed first.
	 */
	public List<MessagesSummaryStruct> selectSummarizedMessages() {
		List<MessagesSummaryStruct> summaries = new ArrayList<MessagesSummaryStruct>();

		Cursor c = databaseHelper.getWritableDatabase().rawQuery(
				SELECT_SUMMARY_SQL_QUERY + " ORDER BY " + DATE_MODIFIED + " DESC", null);
		if (c.moveToFirst()) {
			int hiddenIndex = c.getColumnIndex(ContactsDatabaseHelper.HIDDEN);
			do {
				// hidden contacts are filtered while reading, as ContactsDatabaseHelper does
				if (hiddenIndex == -1 || c.getInt(hiddenIndex) <= 0) {
					summaries.add(new MessagesSummaryStruct(c));
				}
			} while (c.moveToNext());
		}

		c.close();
		databaseHelper.close();

		return summaries;
	}

	public void deleteAllEntries() {
		databaseHelper.getWritableDatabase().delete(TABLE_NAME, null, null);
		databaseHelper.close();
	}
}
