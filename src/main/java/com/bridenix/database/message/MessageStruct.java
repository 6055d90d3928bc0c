/*
 * Holds one message row in memory. It is filled either column by column from a query cursor or
 * from explicit values, then read and changed through getters and setters. The constants are the
 * codes stored in the type, read-status and delivery-status columns. MessagesDatabaseHelper turns
 * an instance back into column values for inserts and updates.
 */
package com.bridenix.database.message;

import android.database.Cursor;

public class MessageStruct {

	/**
	 * -1 marks a message with no database row yet, and updateMessage writes nothing for ids of 0
	 * or below.
	 */
	private int id = -1;
	private int type = TYPE_SENT;
	private int partnerId = -1;
	private byte[] message = null;
	private int dateCreated = 0; // in seconds
	/**
	 * updateMessageDeliveryStatus sets this to the current time in seconds when the status changes
	 * to DELIVERY_STATUS_SENT.
	 */
	private int dateReceived = 0;// in seconds
	private int readStatus = UNREAD;
	private int deliveryStatus = DELIVERY_STATUS_NOT_SENT;
	private int contentType = TYPE_TEXT;
	private byte[] hash;

	public static final int MESSAGE_SENDING_TIMEOUT_MS = 40 * 1000;

	
	/**
	 * A new instance starts as DELIVERY_STATUS_NOT_SENT. Of these codes, only DELIVERY_STATUS_SENT
	 * makes updateMessageDeliveryStatus also stamp the received date.
	 */
	public static final int DELIVERY_STATUS_SENT = 200;
	public static final int DELIVERY_STATUS_NOT_SENT = 404;
	public static final int DELIVERY_STATUS_IN_PROGRESS = 100;
	public static final int DELIVERY_STATUS_TIMEOUT = 408;
	
	public final static int DELIVERY_STATUS_FILE_TRANSFER_FAILED = 401;
	
	public  final static int TYPE_SENT = 0;
	/**
	 * TYPE_TEXT is the default for contentType and shares the value 0 with TYPE_SENT, the default
	 * for type, so the two cannot be told apart by value alone.
	 */
	public  final static int TYPE_TEXT = TYPE_SENT;

	public  final static int TYPE_RECEIVED = 1;
	public  final static int TYPE_FILE = 2;

	/**
	 * The summary triggers change the unread count by 1 minus READ_STATUS, so they rely on these
	 * exact values: inserting an UNREAD row adds 1 and inserting a READ row adds 0.
	 */
	public  final static int UNREAD = 0;
	public  final static int READ = 1;


	/**
	 * Looks up each column by name and skips any that getColumnIndex reports as -1, so absent
	 * columns keep their field defaults and extra joined columns are ignored. The cursor must
	 * already sit on a row, because this constructor never moves it.
	 */
	public MessageStruct(Cursor c) {
		int columnIndex = c.getColumnIndex(MessagesDatabaseHelper.PRIMARY_KEY);
		if (columnIndex != -1) {
			this.id = c.getInt(columnIndex);
		}

		columnIndex = c.getColumnIndex(MessagesDatabaseHelper.PARTNER_ID);
		if (columnIndex != -1) {
			this.partnerId = c.getInt(columnIndex);
		}

		columnIndex = c.getColumnIndex(MessagesDatabaseHelper.TYPE);
		if (columnIndex != -1) {
			this.type = c.getInt(columnIndex);
		}

		columnIndex = c.getColumnIndex(MessagesDatabaseHelper.MESSAGE);
		if (columnIndex != -1) {
			this.message = c.getBlob(columnIndex);
		}

		columnIndex = c.getColumnIndex(MessagesDatabaseHelper.DATE_CREATED);
		if (columnIndex != -1) {
			this.dateCreated = c.getInt(columnIndex);
		}

		columnIndex = c.getColumnIndex(MessagesDatabaseHelper.DATE_RECEIVED);
		if (columnIndex != -1) {
			this.dateReceived = c.getInt(columnIndex);
		}

		columnIndex = c.getColumnIndex(MessagesDatabaseHelper.READ_STATUS);
		if (columnIndex != -1) {
			this.readStatus = c.getInt(columnIndex);
		}

		columnIndex = c.getColumnIndex(MessagesDatabaseHelper.DELIVERY_STATUS);
		if (columnIndex != -1) {
			this.deliveryStatus = c.getInt(columnIndex);
		}

		columnIndex = c.getColumnIndex(MessagesDatabaseHelper.CONTENT_TYPE);
		if (columnIndex != -1) {
			this.contentType = c.getInt(columnIndex);
		}
		
		columnIndex = c.getColumnIndex(MessagesDatabaseHelper.HASH);
		if (columnIndex != -1) {
			this.hash = c.getBlob(columnIndex);
		}

	}

	/**
	 * Builds a message that is not yet stored: id is -1, contentType stays TYPE_TEXT and hash
	 * stays null.
	 */
	public MessageStruct(int type, int partnerId, byte[] message,
			int dateCreated, int dateReceived, int readStatus,
			int deliveryStatus) {
		this.id = -1;
		setDatas(type, partnerId, message, dateCreated, dateReceived,
				readStatus, deliveryStatus);
	}

	public MessageStruct(int id,int type, int partnerId, byte[] message,
			int dateCreated, int dateReceived, int readStatus,
			int deliveryStatus) {
		this.id = id;
		setDatas(type, partnerId, message, dateCreated, dateReceived,
				readStatus, deliveryStatus);
	}
	/**
	 * Sets every field except id, contentType and hash, which the constructors and setters handle
	 * separately.
	 */
	void setDatas(int type, int partnerId, byte[] message, int dateCreated,
			int dateReceived, int readStatus, int deliveryStatus) {

		this.type = type;
		this.partnerId = partnerId;
		this.message = message;
		this.dateCreated = dateCreated;
		this.dateReceived = dateReceived;
		this.readStatus = readStatus;
		this.deliveryStatus = deliveryStatus;

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public byte[] getMessage() {
		return message;
	}

	public void setMessage(byte[] message) {
		this.message = message;
	}

	public int getDeliveryStatus() {
		return deliveryStatus;
	}

	public void setDeliveryStatus(int deliveryStatus) {
		this.deliveryStatus = deliveryStatus;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(int partnerId) {
		this.partnerId = partnerId;
	}

	public int getDateCreated() {
		return dateCreated;
	}

	public int getDateReceived() {
		return dateReceived;
	}

	public int getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public byte[] getHash() {
		return hash;
	}

	public void setHash(byte[] hash) {
		this.hash = hash;
	}
	
	@Override
	public String toString() {
		return "{id="+this.id+", delivery status="+this.deliveryStatus+", contentType="+this.contentType+"}";
	}
}
