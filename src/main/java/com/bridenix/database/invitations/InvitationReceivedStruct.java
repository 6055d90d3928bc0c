package com.bridenix.database.invitations;

import android.database.Cursor;

/**
 * This is a data model. It is used to store and retrieve data from the database via
 * the InvitationReceivedDatabaseHelper and DatabaseHelper classes
 */
public class InvitationReceivedStruct
{
	private int id;
	
	private byte[] invitationId;
	
	private String senderUri;
	
	private byte[] senderCertificate;
	
	private String senderName;
	
	private int status; // indicate if accepted, rejected or received
	
	/**
	 * These are the values kept in the STATUS column. getAcknowledgedInvitationList counts every
	 * status other than STATUS_RECEIVED as acknowledged.
	 */
	public final static int STATUS_ACCEPTED = 0;
	
	public final static int STATUS_REJECTED = 1;
	
	public final static int STATUS_RECEIVED = 2; // used to indicate the invitation has been received and has not been responded to.
	
	private byte[] responseData = null; // the response data of the invitation
	
	private boolean hidden = false;     // whether or not this entry has been hidden by the user
	
	/**
	 * Remember to close the db when this completes
	 */
	public InvitationReceivedStruct(Cursor cursor)
	{		
		// A column missing from the cursor leaves its field at the default. id stays 0, status
		// stays 0 (which reads as STATUS_ACCEPTED) and hidden stays false. Byte and string fields
		// become null. On a database without the HIDDEN column, every entry is therefore visible.
		int index; // the column index we are looking for
		
		// Read entry into the struct
		index = cursor.getColumnIndex(InvitationReceivedDatabaseHelper.PRIMARY_KEY);
		if(index != -1)
		{
			id = cursor.getInt(index);
		}
		index = cursor.getColumnIndex(InvitationReceivedDatabaseHelper.INVITATION_ID);
		if(index != -1)
		{
			invitationId = cursor.getBlob(index);
		}
		else
		{
			invitationId = null;
		}
		index = cursor.getColumnIndex(InvitationReceivedDatabaseHelper.SENDER_URI);
		if(index != -1)
		{
			senderUri = cursor.getString(index);
		}
		else
		{
			senderUri = null;
		}
		index = cursor.getColumnIndex(InvitationReceivedDatabaseHelper.SENDER_CERTIFICATE);
		if(index != -1)
		{
			senderCertificate = cursor.getBlob(index);
		}
		else
		{
			senderCertificate = null;
		}
		index = cursor.getColumnIndex(InvitationReceivedDatabaseHelper.SENDER_NAME);
		if(index != -1)
		{
			senderName = cursor.getString(index);
		}
		else
		{
			senderName = null;
		}
		index = cursor.getColumnIndex(InvitationReceivedDatabaseHelper.STATUS);
		if(index != -1)
		{
			status = cursor.getInt(index);
		}
		index = cursor.getColumnIndex(InvitationReceivedDatabaseHelper.RESPONSE_DATA);
		if(index != -1)
		{
			responseData = cursor.getBlob(index);
		}
		else
		{
			responseData = null;
		}

		index = cursor.getColumnIndex(InvitationReceivedDatabaseHelper.HIDDEN);
		if (index != -1)
		{
			// Any positive value counts as hidden. 0 and NULL count as visible, because getInt
			// returns 0 for a NULL value.
			this.hidden = cursor.getInt(index) > 0 ? true : false;
		}
	}
	
	/**
	 * Create an invitation of the type needed
	 */
	public InvitationReceivedStruct(byte[] invitationId, 
									String senderUri, 
									byte[] senderCertificate, 
									String senderName,  
									int status, 
									byte[] responseData )
	{
		// -1 marks an invitation that has not been stored yet, which makes insertInvitation insert
		// it rather than update it. hidden keeps its default of false.
		this.id = -1;
		this.invitationId = invitationId;
		this.senderUri = senderUri;
		this.senderCertificate = senderCertificate;
		this.senderName = senderName;
		this.status = status;
		this.responseData = responseData;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public byte[] getInvitationId() {
		return invitationId;
	}

	public void setInvitationId(byte[] invitationId) {
		this.invitationId = invitationId;
	}

	public String getSenderUri() {
		return senderUri;
	}

	public void setSenderUri(String senderUri) {
		this.senderUri = senderUri;
	}

	public byte[] getSenderCertificate() {
		return senderCertificate;
	}

	public void setSenderCertificate(byte[] senderCertificate) {
		this.senderCertificate = senderCertificate;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public byte[] getResponseData() {
		return responseData;
	}

	public void setResponseData(byte[] responseData) {
		this.responseData = responseData;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

}
