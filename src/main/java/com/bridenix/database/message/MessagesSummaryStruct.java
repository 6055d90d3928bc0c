package com.bridenix.database.message;

import android.database.Cursor;

import com.bridenix.database.contacts.ContactsDatabaseHelper;

import java.io.Serializable;

/**
 * One conversation: a MESSAGES_SUMMARY_TABLE row joined with its contact. It is handed to the
 * conversation screen inside a Bundle, hence Serializable.
 */
public class MessagesSummaryStruct implements Serializable {

	private static final long serialVersionUID = 1L;

	private int contactId = -1;
	private String contactName = null;
	private String contactUri = null;
	private int contactAvailability = 0;
	private int allMessagesCount = 0;
	private int unreadMessagesCount = 0;

	/**
	 * Reads the row the cursor points at; absent columns keep the defaults above.
	 */
	public MessagesSummaryStruct(Cursor c) {
		int columnIndex = c.getColumnIndex(MessagesSummaryDatabaseHelper.PRIMARY_KEY);
		if (columnIndex != -1) {
			this.contactId = c.getInt(columnIndex);
		}

		columnIndex = c.getColumnIndex(ContactsDatabaseHelper.CONTACT_NAME);
		if (columnIndex != -1) {
			this.contactName = c.getString(columnIndex);
		}

		columnIndex = c.getColumnIndex(ContactsDatabaseHelper.CONTACT_URI);
		if (columnIndex != -1) {
			this.contactUri = c.getString(columnIndex);
		}

		columnIndex = c.getColumnIndex(ContactsDatabaseHelper.CONTACT_AVAILABILITY);
		if (columnIndex != -1) {
			this.contactAvailability = c.getInt(columnIndex);
		}

		columnIndex = c.getColumnIndex(MessagesSummaryDatabaseHelper.ALL_MESSAGES_COUNT);
		if (columnIndex != -1) {
			this.allMessagesCount = c.getInt(columnIndex);
		}

		columnIndex = c.getColumnIndex(MessagesSummaryDatabaseHelper.UNREAD_MESSAGES_COUNT);
		if (columnIndex != -1) {
			this.unreadMessagesCount = c.getInt(columnIndex);
		}
	}

	public int getContactId() {
		return contactId;
	}

	public String getContactName() {
		return contactName;
	}

	public String getContactUri() {
		return contactUri;
	}

	/**
	 * 1 (ContactStruct.CONTACT_AVAILABLE) means the contact can be written to.
	 */
	public int getContactAvailability() {
		return contactAvailability;
	}

	public int getAllMessagesCount() {
		return allMessagesCount;
	}

	public int getUnreadMessagesCount() {
		return unreadMessagesCount;
	}
}
