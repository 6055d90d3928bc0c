/*
 * Holds one row of the sent-invitation table in memory, carrying values between
 * InvitationSentDatabaseHelper and its callers. Its id tells whether the row is new: -1 makes
 * insertInvitation insert it, while any other value makes it update the row with that key.
 */
package com.bridenix.database.invitations;

import android.database.Cursor;

public class InvitationSentStruct
{
    /**
     * These codes are plain non-final statics; getInvitationListByStatusNotSent compares the
     * stored status against INVITATION_SENT_STATUS_OK.
     */
    public static int INVITATION_SENT_STATUS_NOT_FOUND = 404;
    public static int INVITATION_SENT_STATUS_OK = 200;

    public static int INVITATION_RESPONSE_ACCEPTED = 0;
    public static int INVITATION_RESPONSE_REJECTED = 1;

    private int id;
    private byte [] content;
    private int status;
    private String contactSerialId;
    private byte [] invitationId;
    private String contactName;
    /**
     * Defaults to false, so structs built without the HIDDEN column count as visible.
     */
    private boolean hidden = false;

    /**
     * Sets the five base columns; contactName stays null and hidden stays false.
     */
    public InvitationSentStruct(
            int id,
            byte [] content,
            int status,
            String contactSerialId,
            byte [] invitationId
    )
    {
        this.id = id;
        this.content = content;
        this.status = status;
        this.contactSerialId = contactSerialId;
        this.invitationId = invitationId;
    }

    /**
     * Reads each column by name, so it works with SELECT * whatever the column order, and skips
     * any column the cursor lacks, leaving that field at its default (id 0, hidden false,
     * contactName null). HIDDEN counts as true only when its integer value is above 0.
     */
    public InvitationSentStruct( Cursor cursor )
    {
        int index = cursor.getColumnIndex( InvitationSentDatabaseHelper.PRIMARY_KEY );
        if ( index != -1 )
            this.id = cursor.getInt( index );

        index = cursor.getColumnIndex( InvitationSentDatabaseHelper.INVITATION_CONTENT );
        if ( index != -1 )
            this.content = cursor.getBlob( index );

        index = cursor.getColumnIndex( InvitationSentDatabaseHelper.INVITATION_STATUS );
        if ( index != -1 )
            this.status = cursor.getInt( index );

        index = cursor.getColumnIndex( InvitationSentDatabaseHelper.CONTACT_SERIAL_ID );
        if ( index != -1 )
            this.contactSerialId = cursor.getString( index );

        index = cursor.getColumnIndex( InvitationSentDatabaseHelper.INVITATION_ID );
        if ( index != -1 )
            this.invitationId = cursor.getBlob( index );

        index = cursor.getColumnIndex( InvitationSentDatabaseHelper.HIDDEN );
        if ( index != -1 )
            this.hidden = cursor.getInt( index ) > 0;

        index = cursor.getColumnIndex( InvitationSentDatabaseHelper.CONTACT_NAME );
        if ( index != -1 )
            this.contactName = cursor.getString( index );
    }

    /**
     * Builds an unsaved invitation: id -1 makes insertInvitation insert a new row instead of
     * updating one.
     */
    public InvitationSentStruct(
            byte [] content,
            int status,
            String contactSerialId,
            byte [] invitationId
    )
    {
        this.id = -1;
        this.content = content;
        this.status = status;
        this.contactSerialId = contactSerialId;
        this.invitationId = invitationId;
    }

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public byte [] getContent()
    {
        return content;
    }

    public void setContent( byte [] content )
    {
        this.content = content;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }

    public String getContactSerialId()
    {
        return contactSerialId;
    }

    public void setContactSerialId( String contactSerialId )
    {
        this.contactSerialId = contactSerialId;
    }

    public byte [] getInvitationId()
    {
        return invitationId;
    }

    public void setInvitationId( byte [] invitationId )
    {
        this.invitationId = invitationId;
    }

    public boolean isHidden()
    {
        return this.hidden;
    }

    public void setHidden( boolean hidden )
    {
        this.hidden = hidden;
    }

    public String getContactName()
    {
        return contactName;
    }

    public void setContactName( String contactName )
    {
        this.contactName = contactName;
    }
}
