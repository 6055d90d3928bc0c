package com.bridenix.database.invitations;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bridenix.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that provides functionality based on the Database Helper Class.
 * This provides an easy way to perform CRUD/INSERT/UPDATE/DELETE etc on Invitation received entities
 */
public class InvitationReceivedDatabaseHelper
{    

	public final static String PRIMARY_KEY = "_id";    
	
	/**
	 * The name of the table
	 */
	public final static String TABLE_NAME = "INVITATION_RECEIVED";
	
	public final static String INVITATION_ID = "INVITATION_ID";
	public final static String SENDER_URI = "SENDER_URI";
	public final static String SENDER_CERTIFICATE = "SENDER_CERTIFICATE";
	public final static String SENDER_NAME = "SENDER_NAME";
	public final static String STATUS = "STATUS";
	public final static String RESPONSE_DATA = "RESPONSE_DATA";
	
	public final static String HIDDEN = "HIDDEN";
	/**
	 * HIDDEN is not part of CREATE_INVITATION_RECEIVED_TABLE. It exists only after this ALTER has
	 * run. InvitationReceivedStruct treats a missing HIDDEN column as not hidden.
	 */
	public final static String ADD_HIDDEN_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + HIDDEN + " BOOLEAN DEFAULT FALSE";	
	

	// Names of the indexes
	public final static String INVITATIONS_RECEIVED_INDEX_STATUS_NAME = "INVITATIONS_RECEIVED_INDEX_STATUS_NAME";    
	public final static String INVITATIONS_RECEIVED_INDEX_SENDER_URI_NAME= "INVITATIONS_RECEIVED_INDEX_SENDER_URI_NAME";
	
	// SQL Statement
    public final static String CREATE_INVITATION_RECEIVED_TABLE = 
            "CREATE TABLE IF NOT EXISTS "+TABLE_NAME + "( "
            + PRIMARY_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + INVITATION_ID + " BLOB, "
            + SENDER_URI + " VARCHAR(50), "
            + SENDER_CERTIFICATE + " BLOB, " 
            + SENDER_NAME + " VARCHAR(50), " 
            + STATUS + " INTEGER, "
            + RESPONSE_DATA + " BLOB "
            + ") ";    
 
    /**
     * These index statements lack IF NOT EXISTS, unlike the table statement. Running either one
     * twice on the same database throws, so they must run only once, right after the table is
     * first created.
     */
    public final static String CREATE_INVITATIONS_RECEIVED_INDEX_STATUS = "CREATE INDEX "+INVITATIONS_RECEIVED_INDEX_STATUS_NAME+" ON "+TABLE_NAME+" ("+STATUS+");";    
    public final static String CREATE_INVITATIONS_RECEIVED_INDEX_SENDER_URI = "CREATE INDEX "+INVITATIONS_RECEIVED_INDEX_SENDER_URI_NAME+" ON "+TABLE_NAME+" ("+SENDER_URI+");";    
    
    public final static String SELECT_ALL_INVITATIONS = "SELECT * " + " FROM "+ TABLE_NAME +" ORDER BY " + SENDER_NAME + " COLLATE NOCASE ASC";    
    
    private DatabaseHelper databaseHelper = null;
        
    
    /**
     * Every method opens the database through this helper and closes the helper again before
     * returning. No database handle from these methods stays open after a call.
     */
    public InvitationReceivedDatabaseHelper(DatabaseHelper dbHelperReceived)
    {
    	databaseHelper = dbHelperReceived;
    }    
    

    /**
     * Never returns null. On any exception the rows read so far are returned, possibly none.
     * Hidden entries are included.
     */
    public List<InvitationReceivedStruct> getAllReceivedInvitations()
    {
    	Cursor cursor = null;
		List<InvitationReceivedStruct> response = new ArrayList<InvitationReceivedStruct>();

        try
        {
        	// Open it up
            SQLiteDatabase db = databaseHelper.getWritableDatabase(); 
            
			cursor = db.rawQuery(SELECT_ALL_INVITATIONS, null);

            if (cursor.moveToFirst())
            {
                do
                {                	
                	response.add(new InvitationReceivedStruct(cursor));
                } 
                while (cursor.moveToNext());
            }
            
        }				  
		catch (Exception e)
		{
			// ignored, whatever was read so far is returned
		}
        finally
        {
           // this gets called even if there is an exception somewhere above
           if(cursor != null)
              cursor.close();
           if (databaseHelper != null)
              databaseHelper.close();
        }

		return response;    	
    }    
    
    // return a list of all the received invitations that are not hidden by the user
    public List<InvitationReceivedStruct> getInvitationList()
    {
    	Cursor cursor = null;
		List<InvitationReceivedStruct> response = new ArrayList<InvitationReceivedStruct>();

        try
        {
        	// Open it up
            SQLiteDatabase db = databaseHelper.getWritableDatabase(); 
            
			cursor = db.rawQuery(SELECT_ALL_INVITATIONS, null);

            if (cursor.moveToFirst())
            {
                do
                {                	
                	InvitationReceivedStruct buddy = new InvitationReceivedStruct(cursor);
					if(!buddy.isHidden())
						response.add(buddy);
                } 
                while (cursor.moveToNext());
            }
            
        }				  
		catch (Exception e)
		{
			// ignored, whatever was read so far is returned
		}
        finally
        {
           // this gets called even if there is an exception somewhere above
           if(cursor != null)
              cursor.close();
           if (databaseHelper != null)
              databaseHelper.close();
        }

		return response;    	
    }    
    
    /**
     * Get acknowledge invitation list, which is only the non-received entries.
     * Accepted/rejected entries that are not hidden
     */
    public List<InvitationReceivedStruct> getAcknowledgedInvitationList()
    {
		List<InvitationReceivedStruct> response = new ArrayList<InvitationReceivedStruct>();
	           
		// Open it up
		SQLiteDatabase db = databaseHelper.getWritableDatabase(); 
		
		// Rows with a NULL STATUS are excluded as well, because NULL <> 2 is not true in SQL.
		// Unlike the two lists above, this result is not sorted by name.
		Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_NAME + " where "+ STATUS +" <> " + InvitationReceivedStruct.STATUS_RECEIVED, null);

        if (cursor.moveToFirst())
        {
            do
            {                	
            	InvitationReceivedStruct buddy = new InvitationReceivedStruct(cursor);
				if(!buddy.isHidden())
					response.add(buddy);
            } 
            while (cursor.moveToNext());
        }
            
		cursor.close();
		databaseHelper.close();
	
		return response;
    }
    
    // get a single invitation by id
    public InvitationReceivedStruct getInvitation(int id)
    {    	    	 
		if( id < 0 )
		{
			// Negative ids are never stored, so null is returned without opening the database.
			return null;
		}
		String query = "SELECT  * FROM " + TABLE_NAME + " WHERE "+ PRIMARY_KEY + " = " + id;
	           
		// Open it up
		SQLiteDatabase db = databaseHelper.getWritableDatabase(); 
		
		Cursor cursor = db.rawQuery(query, null);
		
		//One entry
	    InvitationReceivedStruct response = null;	    
	    if (cursor.moveToFirst())
	    {    
        	response = new InvitationReceivedStruct(cursor);    			
	    }	   
	    
		cursor.close();
		databaseHelper.close();
	
		return response;   
	}
    
    // get a single invitation by sender uri
    public InvitationReceivedStruct getInvitationFromUri(String senderUri)
    {    	    	 
		if(senderUri == null)
		{
			return null;
		}
		if(senderUri.equalsIgnoreCase(""))
		{
			return null;
		}
		String query = "SELECT  * FROM " + TABLE_NAME + " WHERE "+ SENDER_URI + " = ?";
	           
		// Open it up
		SQLiteDatabase db = databaseHelper.getWritableDatabase(); 
		
		// Several rows can share a sender URI, which is why deleteInvitationFromUri removes all of
		// them. Only the first row the query yields is returned, and the order is not defined.
		Cursor cursor = db.rawQuery(query, new String[] { senderUri });
		
		//One entry
	    InvitationReceivedStruct response = null;	    
	    if (cursor.moveToFirst())
	    {    
        	response = new InvitationReceivedStruct(cursor);    			
	    }	   
	    
		cursor.close();
		databaseHelper.close();
	
		return response;   
	}
    
    /**
     * Inserts or updates an InvitationReceivedStruct.
     * Returns the generated row id on insert, 0 on update and -1 if the invitation is invalid
     */
    public int insertInvitation(InvitationReceivedStruct invitation)
    {
    	int id = -1;

    	if (invitation == null)
    		return id;    	    	
    	    
    	// Every field except the response data must be non-null and non-empty, and status must be
    	// non-negative. Otherwise -1 is returned and nothing is written.
    	if(invitation.getInvitationId() == null)
    		return id;
    	if(invitation.getInvitationId().length <= 0)
    		return id;
    	if(invitation.getSenderCertificate() == null)
    		return id;
    	if(invitation.getSenderCertificate().length <= 0)
    		return id;
    	if(invitation.getSenderUri() == null)
    		return id;
    	if(invitation.getSenderUri().equalsIgnoreCase(""))
    		return id;
    	if(invitation.getSenderName() == null)
    		return id;
    	if(invitation.getSenderName().equalsIgnoreCase(""))
    		return id;
    	if(invitation.getStatus() < 0)
    		return id;  
    	
    	// set up the variables need
    	SQLiteDatabase db = null;
    	ContentValues values;

    	db = databaseHelper.getWritableDatabase();
    	
        values = new ContentValues();

        values.put(INVITATION_ID, invitation.getInvitationId());  
        values.put(SENDER_URI, invitation.getSenderUri());  
        values.put(SENDER_CERTIFICATE, invitation.getSenderCertificate());  
        values.put(SENDER_NAME, invitation.getSenderName());  
        
        values.put(STATUS, invitation.getStatus());
        if(invitation.getResponseData() != null)
        	values.put(RESPONSE_DATA, invitation.getResponseData());
        else
        	values.putNull(RESPONSE_DATA);
        
        // An id below zero marks an unsaved invitation, and the field constructor of
        // InvitationReceivedStruct sets -1. SQLiteDatabase.insert returns -1 when the insert
        // fails, so a returned -1 can also mean a failed insert. The row id is narrowed to int.
        if(invitation.getId() < 0)
        {
        	// If this is a new invitation received then add it, otherwise update the existing one        	
            id = (int) db.insert(TABLE_NAME, null, values); 
        }
        else
        {
            // HIDDEN is not among the values, so an update keeps the stored hidden flag and a new
            // row gets the column default. 0 is returned whether or not any row matched this id.
            db.update(TABLE_NAME, values, PRIMARY_KEY + "=" + invitation.getId(), null); 
            id = 0;
        }
        	
        // close the database
        databaseHelper.close();
            
    	return id;
    }    
    
    /**
	 * Delete an invitation from the database by id
	 * Returns 0 if it was unable to delete, returns number of rows deleted on success
	 */
	public int deleteInvitation(int id)
	{	
		int response = 0;
		
		// A negative id returns 0 without opening the database.
		if(id < 0)
			return response;
		
		// open the database
		SQLiteDatabase db = databaseHelper.getWritableDatabase(); 
		
		// delete the id
		response = db.delete(TABLE_NAME, PRIMARY_KEY + " = " + id, null);
		
		// close the database
		databaseHelper.close();
		
		return response; 
	}
	
	/**
	 * Delete all the invitations from the database by sender uri
	 * Returns 0 if it was unable to delete, returns number of rows deleted on success
	 */
	public int deleteInvitationFromUri(String senderUri)
	{	
		int response = 0;
		
		if(senderUri == null)
			return response;
		if(senderUri.equalsIgnoreCase(""))
			return response;

		
		// open the database
		SQLiteDatabase db = databaseHelper.getWritableDatabase(); 
		
		// delete the entries of this sender uri
		response = db.delete(TABLE_NAME, SENDER_URI + " = ?", new String[] { senderUri });
		
		// close the database
		databaseHelper.close();
		
		return response; 
	}
	

	/**
	 * Convenience method. 
	 * This will delete all the entries from the table INVITATION_RECEIVED
	 */
	public void deleteAllEntries()
	{
		// open the database
		SQLiteDatabase db = databaseHelper.getWritableDatabase(); 
		
		// delete all entries
		db.delete(TABLE_NAME, null, null);
		
		// close the database
		databaseHelper.close();
	}	
	   
    // set the hidden status flag for a buddy entry
    public void updateBuddyHidden(String senderUri, boolean hidden)
    {
        try
        {
            // set up the variables needed
            SQLiteDatabase db;
            ContentValues values;

            // open the database
            db = databaseHelper.getWritableDatabase();

            // now update this entry
            values = new ContentValues();
            // The boolean is stored as 1 or 0. InvitationReceivedStruct reads it back as hidden
            // when getInt is greater than 0.
            values.put(HIDDEN,hidden);
            // Every row of this sender is updated. String.valueOf turns a null senderUri into the
            // text "null", which is then matched as a literal URI.
            db.update(TABLE_NAME, values, SENDER_URI + " = ?", new String[] { String.valueOf(senderUri) });
        }
        catch (Exception e)
        {
            Log.e(this.getClass().getName(), "updateBuddyHidden Exception: "+e.getMessage());
        }
        finally{
            if(databaseHelper != null){
                databaseHelper.close();
            }
        }
    }
    
    /**
     * Returns true only if a row with this id was updated. Null or empty data is rejected, so this
     * method cannot clear RESPONSE_DATA, but insertInvitation can store NULL there.
     */
    public boolean updateInvitationStatus(int id, int status, byte[] data)
    {    	
    	if(id < 0)
    		return false;
    	
    	if(status < 0)
    		return false;
    	
    	if(data == null) // cannont accept an empty data model if we want to update
    		return false;
    	if(data.length <= 0) 
    		return false;
    	
    	boolean response = false;
    	int rowsUpdated = 0;
    	
        SQLiteDatabase db = null;
        ContentValues values;

        db = databaseHelper.getWritableDatabase();

        values = new ContentValues();

        // Set up the data
        values.put(STATUS, status);
        values.put(RESPONSE_DATA, data);
        
        // perform the update
        rowsUpdated = db.update(TABLE_NAME, values, PRIMARY_KEY + "=" + id, null);  
                	
        // close it
        databaseHelper.close();
        
        // work out if it was a success or not
        if( rowsUpdated > 0 )
        {
        	response = true;
        }
        
        return response;
    }
    
}
