package com.bridenix.database.message;

import android.database.Cursor;

import com.bridenix.database.contacts.ContactsDatabaseHelper;

/**
 * A sent message not yet delivered, with the encrypted bytes to send again and its partner's uri.
 */
public class UnsentMessageStruct {

	private int id = -1;
	private String partnerUri = null;
	private byte[] messageForSend = null;
	private int dateCreated = 0; // in seconds
	private int contentType = MessageStruct.TYPE_TEXT;

	/**
	 * Reads the row the cursor points at; absent columns keep the defaults above.
	 */
	public UnsentMessageStruct(Cursor c) {
		int columnIndex = c.getColumnIndex(MessagesSendEncryptionDatabaseHelper.PRIMARY_KEY);
		if (columnIndex != -1) {
			this.id = c.getInt(columnIndex);
		}

		columnIndex = c.getColumnIndex(ContactsDatabaseHelper.CONTACT_URI);
		if (columnIndex != -1) {
			this.partnerUri = c.getString(columnIndex);
		}

		columnIndex = c.getColumnIndex(MessagesSendEncryptionDatabaseHelper.MESSAGE_ENCRYPTION);
		if (columnIndex != -1) {
			this.messageForSend = c.getBlob(columnIndex);
		}

		columnIndex = c.getColumnIndex(MessagesDatabaseHelper.DATE_CREATED);
		if (columnIndex != -1) {
			this.dateCreated = c.getInt(columnIndex);
		}

		columnIndex = c.getColumnIndex(MessagesDatabaseHelper.CONTENT_TYPE);
		if (columnIndex != -1) {
			this.contentType = c.getInt(columnIndex);
		}
	}

	public int getId() {
		return id;
	}

	public String getPartnerUri() {
		return partnerUri;
	}

	public byte[] getMessageForSend() {
		return messageForSend;
	}

	public int getDateCreated() {
		return dateCreated;
	}

	/**
	 * MessageStruct.TYPE_TEXT or MessageStruct.TYPE_FILE.
	 */
	public int getContentType() {
		return contentType;
	}
}
