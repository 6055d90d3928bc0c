package com.bridenix.ui.conference.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bridenix.database.DatabaseHelper;
import com.bridenix.ui.conference.model.ConferenceData;

import java.util.ArrayList;
import java.util.List;

//This class contains all the functionality related to CONFERENCE Table
public class ConferenceDatabaseHelper {

	/***********************CONFERENCE VARIABLES************************************/
	public static final String TABLE_NAME ="CONFERENCE";
	public static final String CONF_ROOM_ID = "CONF_ROOM_ID";
	public static final String CONF_ROOM_LABEL = "CONF_ROOM_LABEL";
	public static final String CONF_ROOM_NUMBER = "CONF_ROOM_NUMBER";
	public static final String CONF_LAST_ACCESSED = "CONF_LAST_ACCESSED";
	/*********************************SQL QUERIES****************************************/
	public static final String CREATE_CONFERENCE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ( "+CONF_ROOM_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+CONF_ROOM_NUMBER+" NVARCHAR(128) NOT NULL UNIQUE, "+CONF_ROOM_LABEL+" NVARCHAR(256) NOT NULL UNIQUE);";
	/**
	 * Rows that already exist get -1; rows inserted by createConference get the current time. The
	 * SELECT queries all read this column, so it must be added before any of them runs.
	 */
	public static final String ADD_LAST_ACCESSED_COLUMN = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN CONF_LAST_ACCESSED BIGINT DEFAULT -1";
	
	/**
	 * Highest id first, so the most recently created conference leads the list. The column order
	 * must match the cursor indexes 0 to 3 used by the readers.
	 */
	private static final String SELECT_CONF_LABELS = "SELECT "+CONF_ROOM_ID+","+CONF_ROOM_LABEL+", "+CONF_ROOM_NUMBER+", "+CONF_LAST_ACCESSED+" FROM "+TABLE_NAME+" ORDER BY "+CONF_ROOM_ID+" DESC";
	private static String selectConferenceByNumber(){
		return "SELECT "+CONF_ROOM_ID+","+CONF_ROOM_LABEL+", "+CONF_ROOM_NUMBER+", "+CONF_LAST_ACCESSED+" FROM "+TABLE_NAME+" WHERE "+CONF_ROOM_NUMBER+"=?";
	}
	private static String selectConferenceByLabel(){
		return "SELECT "+CONF_ROOM_ID+","+CONF_ROOM_LABEL+", "+CONF_ROOM_NUMBER+", "+CONF_LAST_ACCESSED+" FROM "+TABLE_NAME+" WHERE "+CONF_ROOM_LABEL+"=?";
	}
	
	/*********************************MEMBER VARIABLES************************************/
	private DatabaseHelper databaseHelper = null;
	
	/*********************************OPERATIONS************************************/
	/**
	 * Instantiates a new conference database helper.
	 *
	 * @param databaseHelper the database helper
	 */
	public ConferenceDatabaseHelper(DatabaseHelper databaseHelper){
		this.databaseHelper = databaseHelper;
	}
	
	/**
	 * Creates a new conference entry in database
	 * @param confLabel label of the conf room
	 * @param confNumber number of the conf room
	 * @return the new conference data, or null when the label is empty
	 * @throws Exception throws exception when insert fails, e.g. when conf label or conf number is duplicate
	 */
	public ConferenceData createConference(String confLabel, String confNumber) throws Exception{
		if(confLabel==null || confLabel.equalsIgnoreCase("")){
			/*if Label does not exists, then do not store in database*/
			return null;
		}
		/***************************ENTRY OPERATION*********************************************/
		SQLiteDatabase writableDB = this.databaseHelper.getWritableDatabase();
		try{
			ContentValues values = new ContentValues();
			values.put(CONF_ROOM_LABEL, confLabel);
			values.put(CONF_ROOM_NUMBER, confNumber);
			values.put(CONF_LAST_ACCESSED, System.currentTimeMillis());
			// insert returns -1 instead of throwing on a constraint failure, such as a duplicate
			// label or number or a null number; the check below turns that into an exception.
			long id = writableDB.insert(TABLE_NAME, null, values);
			if(id<0){
				throw new Exception("COULD NOT INSERT CONFERENCE IN DB!!");
			}
			// Built from the arguments rather than read back from the stored row.
			return new ConferenceData(id, confLabel, confNumber);
		}finally{
			// The helper is closed after every call, so each method opens the database again.
			this.databaseHelper.close();
		}
	}
	
	/**
	 * Gets the conference data associated with conf room number
	 * @param confNumber the conference number
	 * @return Conference data
	 */
	public ConferenceData getConferenceByConfNumber(String confNumber){
		Cursor cursor = null;
		ConferenceData conference = null;
		try{
			cursor = databaseHelper.getWritableDatabase().rawQuery(selectConferenceByNumber(), new String[]{confNumber});
			
			// The number is UNIQUE, so at most one row matches; no match leaves the result null.
			if(cursor.moveToFirst()){
				conference = new ConferenceData(cursor.getInt(0),cursor.getString(1),cursor.getString(2),cursor.getLong(3));
			}
		}catch(Exception e){
			// Failures are only logged, so callers get null both for a missing row and for an
			// error.
			Log.d(this.getClass().getName(),"getConferenceByConfNumber Exception:"+e.getMessage());
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			if(databaseHelper!=null){
				databaseHelper.close();
			}
		}
		return conference;
	}
	
	/**
	 * Gets the conference associated with label
	 * @param label conference label
	 * @return the Conference data
	 */
	public ConferenceData getConferenceByLabel(String label){
		Cursor cursor = null;
		ConferenceData conference = null;
		try{
			cursor = databaseHelper.getWritableDatabase().rawQuery(selectConferenceByLabel(), new String[]{label});
			
			if(cursor.moveToFirst()){
				conference = new ConferenceData(cursor.getInt(0),cursor.getString(1),cursor.getString(2),cursor.getLong(3));
			}
		}catch(Exception e){
			Log.d(this.getClass().getName(),"getConferenceByLabel Exception:"+e.getMessage());
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			if(databaseHelper!=null){
				databaseHelper.close();
			}
		}
		return conference;
	}
	
	/**
	 * Deletes a conference entry from database
	 * @param confDao the conference data
	 */
	public void deleteConference(ConferenceData confDao){
		try{
			SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
			// Rows are matched by label, which is UNIQUE, so at most one row is removed.
			writableDatabase.delete(TABLE_NAME, CONF_ROOM_LABEL+" = ?", new String[]{confDao.getLabel()});
		}finally{
			if(databaseHelper!=null){
				databaseHelper.close();
			}
		}
	}
	
	/**
	 * List all conferences
	 * @return The list of conferences in CONFERENCE table in database
	 */
	public List<ConferenceData> listConferences(){
		List<ConferenceData> confLabels = new ArrayList<ConferenceData>();
		SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
		Cursor cursor = writableDatabase.rawQuery(SELECT_CONF_LABELS, null);
		// An empty table gives an empty list, never null. Errors are not caught here and reach the
		// caller.
		if(cursor.moveToFirst()){
			do{
				confLabels.add(new ConferenceData(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3)));
			}while(cursor.moveToNext());
		}
		cursor.close();
		databaseHelper.close();
		return confLabels;
	}
	
	/**
	 * Sets the last accessed time of the conference with the given number to now
	 * @param confNumber the conference number
	 */
	public void updateConferenceLastAccessed(String confNumber)
	{
		SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
		try{
			ContentValues values = new ContentValues();
			values.put(CONF_LAST_ACCESSED, System.currentTimeMillis());
			// An unknown number updates no rows and reports nothing.
			writableDatabase.update(TABLE_NAME,values, CONF_ROOM_NUMBER +" = ?", new String[]{confNumber});
			
		}catch(Exception e){
			Log.d(this.getClass().getName(),"updateConferenceLastAccessed Exception",e);
		}finally{
			databaseHelper.close();
		}
	}
}
