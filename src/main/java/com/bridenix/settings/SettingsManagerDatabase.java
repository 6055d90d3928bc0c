package com.bridenix.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

/**
 * 
 * Helper class that serves as interface between {@link SettingsManager} and the settings database stored on the
 * device.<br>
 * 
 * This class contains methods to access each value from the database individually.
 * 
 * 
 */
public class SettingsManagerDatabase extends SQLiteOpenHelper {
	/*
	 * PRIVATE MEMBERS
	 */

	private static final int DATABASE_VERSION = 1;
	/**
	 * Renaming this opens a different database file, and settings stored earlier would no longer
	 * be read.
	 */
	private static final String DATABASE_NAME = "CERTSIGN_VOIP_SETTINGS_DATABASE";

	private static final String TABLE_NAME = "SETTINGS_TABLE";
	private static final String PRIMARY_KEY = "PRIMARY_KEY";
	private static final String KEY = "KEY";
	private static final String VALUE = "VALUE";

	/**
	 * Positions follow the column order in onCreate (PRIMARY_KEY 0, KEY 1, VALUE 2). getAllValues
	 * reads SELECT * rows by these positions, so reordering the columns breaks it.
	 */
	private static final int KEY_TABLE_INDEX = 1;
	private static final int VALUE_TABLE_INDEX = 2;

	/*
	 * CONSTRUCTOR
	 */

	/**
	 * Constructs an object, providing the {@link Context} to {@link SQLiteOpenHelper}, if present.
	 * 
	 * 
	 * @param context
	 */
	public SettingsManagerDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/*
	 * INHERITED METHODS
	 */

	@Override
	public void onCreate(SQLiteDatabase db) {

		// KEY has no UNIQUE constraint; putString keeps one row per key by checking before it
		// inserts. SQLite does not enforce the VARCHAR(2000) length.
		String CREATE_SETTINGS_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + PRIMARY_KEY
				+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + KEY + " INTEGER NOT NULL," + VALUE
				+ " VARCHAR(2000)) ";

		db.execSQL(CREATE_SETTINGS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Any version change drops every stored setting, so afterwards all values fall back to
		// their defaults.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

		// Recreate the table
		onCreate(db);
	}

	/*
	 * PUBLIC METHODS
	 */

	/**
	 * Commits a new record, into the settings table with the provided index and value.<br>
	 * If a record with the current index is already present, the value of the record will be replaced with the current
	 * one.<br>
	 * If no such record exists in the database, a new one with the given value will be inserted.
	 * 
	 * @param key
	 *            the index whose value must be set
	 * @param value
	 *            the value which will be set for the given index
	 */
	public void putString(int key, String value) {

		// The database is opened and closed on every call, so writing many settings opens it once
		// per setting.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(KEY, key);
		values.put(VALUE, value);

		// The key is quoted as text. SQLite applies KEY's INTEGER affinity to the comparison, so
		// '5' matches rows stored as 5.
		String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + KEY + " = '" + key + "'";
		Cursor cursor = db.rawQuery(selectQuery, null);

		boolean recordExists = cursor.moveToFirst();
		cursor.close();

		if (!recordExists) {
			db.insert(TABLE_NAME, null, values);
		} else {
			// Updates every row with this key, so any duplicate rows all receive the new value.
			db.update(TABLE_NAME, values, KEY + "= '" + key + "'", null);
		}

		db.close();
	}

	public SparseArray<String> getAllValues() {
		SparseArray<String> ret = new SparseArray<String>();

		SQLiteDatabase db = this.getWritableDatabase();

		String selectQuery = "SELECT  * FROM " + TABLE_NAME;
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				// Without ORDER BY, if a key appears in more than one row, the last row read wins.
				ret.put(cursor.getInt(KEY_TABLE_INDEX), cursor.getString(VALUE_TABLE_INDEX));
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return ret;
	}

	/*
	 * Stores the Boolean as its string form using putString
	 */
	public void putBoolean(int key, Boolean value) {
		// A null value throws NullPointerException here, before anything is written.
		putString(key, value.toString());
	}

	/*
	 * Stores the Long as its string form using putString
	 */
	public void putLong(int key, Long value) {
		// Same null rule as putBoolean.
		putString(key, value.toString());
	}
}
