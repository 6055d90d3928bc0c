/*
 * A serializable record of one message: its bytes, the partner's serial, and int fields for the
 * creation date, the received date, the read status and the type. It is written during message
 * backup and read back to rebuild a database row on restore. Only the message bytes are checked:
 * null or empty throws NullPointerException, while the serial is stored as given.
 */
package com.bridenix.backup;

import java.io.Serializable;

public class MessageContainerItem implements Serializable{
	private static final long serialVersionUID = 7245721777764539078L;
	
	private byte[] messageData_ = null;
	private String partnerSerial_ = "";
	private int dateCreated_ = 0;
	private int dateReceived_ = 0;
	private int readStatus_ = 0;
	private int messageType_ = 1;
	
	public MessageContainerItem(byte[] msgData,	String partnerSerial, int dateCreated, int dateReceived, int readStatus, int messageType) {
		super();
		if(msgData != null && msgData.length > 0)
			messageData_ = msgData;
		else
			throw new NullPointerException();
		
		partnerSerial_ = partnerSerial;
		dateCreated_ = dateCreated;
		dateReceived_ = dateReceived;
		readStatus_ = readStatus;
		messageType_ = messageType;
	}
	
	public byte[] getMessageData() {
		return messageData_;
	}
	
	public String getMessageAuthorSerial() {
		return partnerSerial_;
	}
	
	@Override
	public String toString() {
		// Shows the length of the message bytes, not their content.
		return "Message:"+partnerSerial_+"(author serial),"+messageData_.length+"(data len)";
	}
	
	public int getDateCreated() {
		return dateCreated_;
	}

	public int getDateReceived() {
		return dateReceived_;
	}

	public int getReadStatus() {
		return readStatus_;
	}

	public int getMessageType() {
		return messageType_;
	}
}
