/*
 * Stores sent invitations in an SQLite table and maps rows to and from InvitationSentStruct
 * objects through the DatabaseHelper passed in at construction. The static strings hold the table
 * schema, two ALTER statements that add the HIDDEN and CONTACT_NAME columns, and three index
 * definitions for the database setup code to run. Each instance method gets a writable database
 * from the helper, runs one query, insert, update or delete, and calls close on the helper before
 * returning, so no cursor is kept between calls. Readers build structs either by column name,
 * through the Cursor constructor, or by fixed column position.
 */
package com.bridenix.database.invitations;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bridenix.database.DatabaseHelper;
import com.bridenix.utils.Sanitizer;

import java.util.ArrayList;
import java.util.List;

public class InvitationSentDatabaseHelper
{

    public static final String TABLE_NAME = "INVITATION_SENT";
    public static final String PRIMARY_KEY = "_id";
    public static final String INVITATION_CONTENT = "INVITATION_CONTENT";
    public static final String INVITATION_STATUS = "INVITATION_STATUS";
    public static final String CONTACT_SERIAL_ID = "CONTACT_SERIAL_ID";
    public static final String INVITATION_ID = "INVITATION_ID";
    public static final String CONTACT_NAME = "CONTACT_NAME";
    public static final String HIDDEN = "HIDDEN";
    /**
     * Column order here fixes the positions 0 to 4 that getInvitation and
     * getInvitationByCertificateSerial read; columns added later by ALTER TABLE come after these.
     */
    public static final String CREATE_INVITATION_SENT_TABLE
            = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "( " + PRIMARY_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            INVITATION_CONTENT + " BLOB, " +
            INVITATION_STATUS + " INTEGER, " +
            CONTACT_SERIAL_ID + " VARCHAR(50), " +
            INVITATION_ID + " BLOB " +
            ") ";

    /**
     * HIDDEN defaults to false, and insertInvitation never sets it, so newly inserted rows show up
     * in getInvitationList.
     */
    public static final String ADD_HIDDEN_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + HIDDEN + " BOOLEAN DEFAULT FALSE";
    public static final String ADD_CONTACT_NAME_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + CONTACT_NAME + " VARCHAR(128) DEFAULT NULL";

    public static final String INVITATIONS_SENT_INDEX_CONTACT_SERIAL_NAME = "INVITATIONS_SENT_INDEX_CONTACT_SERIAL_NAME";
    public static final String INVITATIONS_SENT_INDEX_INVITATION_ID_NAME = "INVITATIONS_SENT_INDEX_INVITATION_ID_NAME";
    public static final String INVITATIONS_SENT_INDEX_STATUS_NAME = "INVITATIONS_SENT_INDEX_STATUS_NAME";
    public static final String CREATE_INVITATIONS_SENT_INDEX_CONTACT_SERIAL = "CREATE INDEX " + INVITATIONS_SENT_INDEX_CONTACT_SERIAL_NAME + " ON " + TABLE_NAME + " (" + CONTACT_SERIAL_ID + ");";
    public static final String CREATE_INVITATIONS_SENT_INDEX_INVITATION_ID = "CREATE INDEX " + INVITATIONS_SENT_INDEX_INVITATION_ID_NAME + " ON " + TABLE_NAME + " (" + INVITATION_ID + ");";
    public static final String CREATE_INVITATIONS_SENT_INDEX_STATUS = "CREATE INDEX " + INVITATIONS_SENT_INDEX_STATUS_NAME + " ON " + TABLE_NAME + " (" + INVITATION_STATUS + ");";
    private DatabaseHelper databaseHelper = null;

    /**
     * Sorts by contact serial ignoring case, so for example "abc" comes before "ABD".
     */
    public static final String SELECT_ALL_INVITATIONS = "SELECT * " +
            " FROM " + InvitationSentDatabaseHelper.TABLE_NAME + " ORDER BY " + CONTACT_SERIAL_ID + " COLLATE " + "NOCASE ASC";


    public InvitationSentDatabaseHelper( DatabaseHelper databaseHelper )
    {
        this.databaseHelper = databaseHelper;
    }

    /**
     * Returns every row, hidden ones included, in the order of SELECT_ALL_INVITATIONS. Any
     * exception is logged and the rows read so far are returned, so a failure yields a partial or
     * empty list instead of an exception; the finally block closes the cursor and the helper
     * either way.
     */
    public List<InvitationSentStruct> getAllSentInvitationList()
    {
        List<InvitationSentStruct> invitationList = new ArrayList<InvitationSentStruct>();
        Cursor cursor = null;
        try
        {
            cursor = databaseHelper.getWritableDatabase().rawQuery( SELECT_ALL_INVITATIONS, null );

            // looping through all rows and adding to list
            if ( cursor.moveToFirst() )
            {
                do
                {
                    InvitationSentStruct invitation =
                            new InvitationSentStruct( cursor );
                    invitationList.add( invitation );
                }
                while ( cursor.moveToNext() );
            }
        }
        catch ( Exception e )
        {
            Log.d( getClass().getName(), "getInvitationList Exception: " + e.getMessage() );
        }
        finally
        {
            if ( cursor != null )
                cursor.close();

            if ( databaseHelper != null )
                databaseHelper.close();
        }

        return invitationList;
    }

    /**
     * Same query and error handling as getAllSentInvitationList, but rows whose HIDDEN value reads
     * above 0 are left out.
     */
    public List<InvitationSentStruct> getInvitationList()
    {
        List<InvitationSentStruct> invitationList = new ArrayList<InvitationSentStruct>();
        Cursor cursor = null;
        try
        {
            cursor = databaseHelper.getWritableDatabase().rawQuery( SELECT_ALL_INVITATIONS, null );

            // looping through all rows and adding the non hidden ones to list
            if ( cursor.moveToFirst() )
            {
                do
                {
                    InvitationSentStruct invitation =
                            new InvitationSentStruct( cursor );

                    if ( !invitation.isHidden() )
                        invitationList.add( invitation );

                }
                while ( cursor.moveToNext() );
            }
        }
        catch ( Exception e )
        {
            Log.d( getClass().getName(),"getInvitationList Exception: " + e.getMessage() );
        }
        finally
        {
            if ( cursor != null )
            cursor.close();

            if ( databaseHelper != null )
                databaseHelper.close();
        }

        // return invitation list
        return invitationList;
    }

    /**
     * Returns non-hidden rows whose status differs from INVITATION_SENT_STATUS_OK, unsorted; with
     * statuses 200, 404 and 0 stored, the 404 and 0 rows come back. The status constant is read
     * when the query string is built, so a reassignment of that public field changes the filter.
     * Unlike the two list methods above, exceptions from the query reach the caller.
     */
    public List<InvitationSentStruct> getInvitationListByStatusNotSent()
    {
        List<InvitationSentStruct> invitationList = new ArrayList<InvitationSentStruct>();
        // Select invitations whose status is not OK
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " where " + INVITATION_STATUS + "<>" + InvitationSentStruct.INVITATION_SENT_STATUS_OK;

        Cursor cursor = databaseHelper.getWritableDatabase().rawQuery( selectQuery, null);

        // looping through all rows and adding the non hidden ones to list
        if (cursor.moveToFirst())
        {
            do
            {
                InvitationSentStruct invitation =
                        new InvitationSentStruct( cursor );

                if ( !invitation.isHidden() )
                    invitationList.add( invitation );

            }
            while ( cursor.moveToNext() );
        }
        cursor.close();

        // close DB connection

        databaseHelper.close();

        // return invitation list
        return invitationList;
    }

    /**
     * Returns the new row id after an insert (or -1 if the insert fails), and 0 after an update or
     * when the input is rejected. Content and invitation id must be non-empty, the status
     * non-negative and the contact serial non-empty; otherwise nothing is written.
     */
    public long insertInvitation( InvitationSentStruct invitation )
    {
        if ( invitation == null )
            return 0;

        if ( invitation.getContent() == null )
            return 0;

        if ( invitation.getContent().length <= 0 )
            return 0;

        if ( invitation.getStatus() < 0 )
            return 0;

        if ( invitation.getContactSerialId() == null )
            return 0;

        if ( invitation.getContactSerialId().equalsIgnoreCase( "" ) )
            return 0;

        if ( invitation.getInvitationId() == null )
            return 0;

        if ( invitation.getInvitationId().length <= 0 )
            return 0;

        long result = 0;

        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put( INVITATION_CONTENT, invitation.getContent() );
        contentValues.put( INVITATION_STATUS, invitation.getStatus() );
        contentValues.put( CONTACT_SERIAL_ID, invitation.getContactSerialId() );
        contentValues.put( INVITATION_ID, invitation.getInvitationId() );
        // The name is only put when non-empty, so an update leaves an existing CONTACT_NAME
        // untouched and an insert leaves it NULL.
        if ( invitation.getContactName() != null && !invitation.getContactName().equalsIgnoreCase( "" ) )
            contentValues.put( CONTACT_NAME, invitation.getContactName() );

        // a negative id means a new row, otherwise the existing row is updated
        if ( invitation.getId() < 0 )
            result = db.insert( TABLE_NAME, null, contentValues );
        else
            db.update( TABLE_NAME, contentValues, PRIMARY_KEY + "=" + invitation.getId(), null );

        databaseHelper.close();

        return result;
    }

    /**
     * Sets the status of the row with primary key id and returns the number of rows changed, 0
     * when no row has that id. The synchronized modifier only serializes calls to this method on
     * the same instance.
     */
    public synchronized int updateInvitationStatus( int id, int status )
    {
        int result = 0;

        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put( INVITATION_STATUS, status );

        result = db.update( TABLE_NAME, contentValues, PRIMARY_KEY + "=" + id, null );

        databaseHelper.close();

        return result;
    }

    public int deleteInvitation( byte [] invitationId )
    {
        if ( invitationId == null )
            return 0;

        if ( invitationId.length <= 0 )
            return 0;

        int result = 0;

        // The string from Sanitizer.bytesToHex is placed inside an SQLite x'...' blob literal, so
        // the match is made against the bytes of the BLOB column. The result is the number of rows
        // deleted, which can exceed 1 if ids repeat.
        String where = INVITATION_ID + " = x'" + Sanitizer.bytesToHex( invitationId ) + "'";

        result = databaseHelper.getWritableDatabase().delete( TABLE_NAME, where, new String[]{} );

        databaseHelper.close();

        return result;
    }

    /**
     * Deletes every row for the given contact serial, bound as a parameter, and returns the count
     * removed; null or empty input deletes nothing.
     */
    public int deleteInvitationToSerialId( String serialId )
    {
        if ( serialId == null )
            return 0;

        if ( serialId.equalsIgnoreCase( "" ) )
            return 0;

        int result = 0;

        String where = CONTACT_SERIAL_ID + " = ?";

        result = databaseHelper.getWritableDatabase().delete( TABLE_NAME, where, new String[]{ serialId } );

        databaseHelper.close();

        return result;
    }

    public void deleteAllEntries()
    {
        // A null where clause makes delete remove every row; the count is discarded.
        databaseHelper.getWritableDatabase().delete(TABLE_NAME, null, null);

        databaseHelper.close();
    }

    /**
     * Returns the first row whose invitation id matches, or null for null, empty or unmatched
     * input.
     */
    public InvitationSentStruct getInvitation( byte [] invitationId )
    {
        if ( invitationId == null )
            return null;

        if ( invitationId.length <= 0 )
            return null;

        InvitationSentStruct result = null;

        String selectQuery
                = "SELECT * FROM " + TABLE_NAME + " WHERE " + INVITATION_ID + " = " + "x'" + Sanitizer.bytesToHex( invitationId ) + "'";

        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery( selectQuery, null );

        if ( cursor.moveToFirst() )
        {
            // Reads by position in CREATE_INVITATION_SENT_TABLE order, so the result keeps hidden
            // false and contactName null even when the row has them set.
            result =
                    new InvitationSentStruct(
                            cursor.getInt( 0 ),
                            cursor.getBlob( 1 ),
                            cursor.getInt( 2 ),
                            cursor.getString( 3 ),
                            cursor.getBlob( 4 )
                    );
        }

        cursor.close();
        databaseHelper.close();

        return result;
    }

    /**
     * Looks up by contact serial, bound as a parameter; when several rows share one serial the
     * query has no ORDER BY, so which row comes back is not fixed.
     */
    public InvitationSentStruct getInvitationByCertificateSerial( String serialId )
    {
        if ( serialId == null )
            return null;

        if ( serialId.equalsIgnoreCase( "" ) )
            return null;

        InvitationSentStruct result = null;

        String selectQuery
                = "SELECT * FROM " + TABLE_NAME + " WHERE " + CONTACT_SERIAL_ID + " = ?";

        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery( selectQuery, new String[]{ serialId } );

        if ( cursor.moveToFirst() )
        {
            // Same positional read as getInvitation, leaving out HIDDEN and CONTACT_NAME.
            result =
                    new InvitationSentStruct(
                            cursor.getInt( 0 ),
                            cursor.getBlob( 1 ),
                            cursor.getInt( 2 ),
                            cursor.getString( 3 ),
                            cursor.getBlob( 4 )
                    );
        }

        cursor.close();
        databaseHelper.close();

        return result;
    }

    /**
     * Updates a buddy hidden or non hidden.
     *
     * @param buddyId         The buddy ID.
     * @param shouldBeHidden  The hidden state.
     */
    public void updateBuddyHidden( String buddyId, boolean shouldBeHidden )
    {
        try
        {
            SQLiteDatabase db = this.databaseHelper.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            // The boolean is stored as an integer, which the Cursor constructor turns back into
            // hidden when it is above 0.
            contentValues.put( HIDDEN, shouldBeHidden );

            // Every row with this contact serial is updated, so a contact with several invitations
            // is hidden or shown as a whole; errors are logged, not thrown.
            db.update( TABLE_NAME, contentValues, CONTACT_SERIAL_ID + " = ?", new String[]{ buddyId } );
        }
        catch ( Exception e )
        {
            Log.e( getClass().getName(), "updateBuddyHidden Exception: " + e.getMessage() );
        }
        finally
        {
            if ( databaseHelper != null )
                databaseHelper.close();
        }
    }

}
