/*
 * Keeps a table of pending contact removals, each a contact URI with a data blob, and converts its
 * rows to RemoveContactStruct objects. Callers list entries, look them up by key or URI, insert or
 * update them, and remove them. Each method takes a writable database from the shared
 * DatabaseHelper and calls close on the helper before returning. Table and index creation strings
 * are exposed for the database setup code.
 */
package com.bridenix.database.invitations;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridenix.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class RemoveContactDatabaseHelper
{
    public static final String TABLE_NAME = "DELETE_CONTACT";
    private static final String PRIMARY_KEY = "_id";
    private static final String CONTACT_URI = "CONTACT_URI";
    private static final String DATA = "DATA";
    /**
     * Column order here fixes the positions 0, 1 and 2 that every reader in this class uses.
     */
    public static final String CREATE_REMOVE_CONTACT_TABLE
            = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "( " + PRIMARY_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CONTACT_URI + " VARCHAR(50), " +
            DATA + " BLOB" +
            ") ";

    public static final String REMOVE_CONTACT_INDEX_CONTACT_URI_NAME = "REMOVE_CONTACT_INDEX_CONTACT_URI_NAME";
    public static final String CREATE_REMOVE_CONTACT_INDEX_CONTACT_URI = "CREATE INDEX " + REMOVE_CONTACT_INDEX_CONTACT_URI_NAME + " ON " + TABLE_NAME + " (" + CONTACT_URI + ");";
    private DatabaseHelper databaseHelper = null;
    
    public RemoveContactDatabaseHelper( DatabaseHelper databaseHelper )
    {
        this.databaseHelper = databaseHelper;
    }

    /**
     * Returns all rows in no set order, each read by position; an empty table yields an empty
     * list.
     */
    public List<RemoveContactStruct> getDeletionList()
    {
        List<RemoveContactStruct> deletionList = new ArrayList<RemoveContactStruct>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;

        Cursor cursor = databaseHelper.getWritableDatabase().rawQuery( selectQuery, null );

        // looping through all rows and adding to list
        if ( cursor.moveToFirst() )
        {
            do
            {
                RemoveContactStruct removeContactStruct =
                        new RemoveContactStruct(
                                cursor.getInt(0),
                                cursor.getString(1),
                                cursor.getBlob(2)
                        );

                deletionList.add( removeContactStruct );
            }
            while ( cursor.moveToNext() );
        }
        cursor.close();

        // close DB connection

        databaseHelper.close();

        // return deletion list
        return deletionList;
    }

    /**
     * Finds the row whose primary key equals index; a negative index returns null without
     * querying, as does a key with no row.
     */
    public RemoveContactStruct getDeletion( int index )
    {
        if ( index < 0 )
            return null;

        RemoveContactStruct result = null;

        String selectQuery
                = "SELECT * FROM " + TABLE_NAME + " WHERE " + PRIMARY_KEY + " = " + index;

        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery( selectQuery, null );

        if ( cursor.moveToFirst() )
        {
            result =
                    new RemoveContactStruct(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getBlob(2)
                    );
        }

        cursor.close();
        databaseHelper.close();

        return result;
    }

    /**
     * Returns the first entry for the given URI, bound as a parameter, or null for null, empty or
     * unmatched input.
     */
    public RemoveContactStruct getInvitationFromUri( String contactUri )
    {
        if ( contactUri == null )
            return null;

        if ( contactUri.equalsIgnoreCase( "" ) )
            return null;

        RemoveContactStruct result = null;

        String selectQuery
                = "SELECT * FROM " + TABLE_NAME + " WHERE " + CONTACT_URI + " = ?";

        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery( selectQuery, new String[]{ contactUri } );

        if ( cursor.moveToFirst() )
        {
            result =
                    new RemoveContactStruct(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getBlob(2)
                    );
        }

        cursor.close();
        databaseHelper.close();

        return result;
    }

    /**
     * Returns -1 for null or empty data or URI, the new row id cast to int after an insert (insert
     * itself gives -1 on failure), and 0 after an update. Only CONTACT_URI and DATA are written,
     * so on insert the primary key comes from AUTOINCREMENT.
     */
    public int insertDeletion( RemoveContactStruct deletion )
    {
        if ( deletion == null )
            return -1;

        if ( deletion.getData() == null )
            return -1;

        if ( deletion.getData().length <= 0 )
            return -1;

        if ( deletion.getContactUri() == null )
            return -1;

        if ( deletion.getContactUri().equalsIgnoreCase( "" ) )
            return -1;

        int result = 0;

        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put( CONTACT_URI, deletion.getContactUri() );
        contentValues.put( DATA, deletion.getData() );

        // a negative index means a new row, otherwise the existing row is updated
        if ( deletion.getDatabaseIndex() < 0 )
            result = (int) db.insert( TABLE_NAME, null, contentValues );
        else
            db.update( TABLE_NAME, contentValues, PRIMARY_KEY + "=" + deletion.getDatabaseIndex(), null );

        databaseHelper.close();

        return result;
    }


    /**
     * Deletes the row with the given primary key and returns how many rows went, 0 or 1; a
     * negative key deletes nothing.
     */
    public int removeDeletion( int databaseIndex )
    {
        if ( databaseIndex < 0 )
            return 0;

        int result = 0;

        result = databaseHelper.getWritableDatabase().delete( TABLE_NAME, PRIMARY_KEY + " = " + databaseIndex, null );

        databaseHelper.close();

        return result;
    }

    /**
     * Deletes every entry for the URI, so duplicates go together, and returns the count; null or
     * empty input returns 0.
     */
    public int removeDeletion( String contactUri )
    {
        if ( contactUri == null || contactUri.length() <= 0  )
            return 0;

        int result = 0;

        result = databaseHelper.getWritableDatabase().delete( TABLE_NAME, CONTACT_URI + " = ?", new String[]{ contactUri } );

        databaseHelper.close();

        return result;
    }

    public void deleteAllEntries()
    {
        // A null where clause removes all rows.
        databaseHelper.getWritableDatabase().delete(TABLE_NAME, null, null);

        databaseHelper.close();
    }
}
