package com.bridenix.file_transfer.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.bridenix.database.DatabaseHelper;
import com.bridenix.file_transfer.model.FileInfo;

/**
 * Data access for FILE_INFO_TABLE (created by DatabaseHelper), one row per file message, read
 * through FileInfo(Cursor). Each method closes the shared helper before returning.
 */
public class FileInfoDatabaseHelper {

	public static final String TABLE_NAME = "FILE_INFO_TABLE";
	public static final String PRIMARY_KEY = "_id";
	public static final String SIP_MESSAGE_ID = "SIP_MESSAGE_ID";
	public static final String FILE_SIZE = "FILE_SIZE";
	public static final String FILE_PATH = "FILE_PATH";
	public static final String FILE_NAME = "FILE_NAME";
	public static final String FETCH_TOKEN = "FETCH_TOKEN";
	public static final String IS_DOWNLOADED = "IS_DOWNLOADED";

	private DatabaseHelper databaseHelper = null;

	public FileInfoDatabaseHelper(DatabaseHelper databaseHelper) {
		this.databaseHelper = databaseHelper;
	}

	/**
	 * Rewrites every column of the row with the file's id. Returns the number of rows changed.
	 */
	public int updateFileInfo(FileInfo fileInfo) {
		ContentValues values = toValues(fileInfo);
		int updated = databaseHelper.getWritableDatabase().update(TABLE_NAME, values,
				PRIMARY_KEY + " = ?", new String[] { String.valueOf(fileInfo.getId()) });
		databaseHelper.close();

		return updated;
	}

	/**
	 * Returns null when no file belongs to the message.
	 */
	public FileInfo selectFileBySipMsgId(int sipMsgId) {
		return selectFileWhere(SIP_MESSAGE_ID, String.valueOf(sipMsgId));
	}

	/**
	 * Stores the file of a new file message. Returns the row id (also set on fileInfo), -1 on
	 * failure.
	 */
	public int insertFileInfo(FileInfo fileInfo) {
		ContentValues values = toValues(fileInfo);
		int id = (int) databaseHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
		databaseHelper.close();
		fileInfo.setId(id);

		return id;
	}

	/**
	 * Returns null when no file has the token.
	 */
	public FileInfo selectFileByFetchToken(String fetchToken) {
		return selectFileWhere(FETCH_TOKEN, fetchToken);
	}

	private FileInfo selectFileWhere(String column, String value) {
		FileInfo fileInfo = null;

		Cursor c = databaseHelper.getWritableDatabase().rawQuery(
				"SELECT * FROM " + TABLE_NAME + " WHERE " + column + " = ?", new String[] { value });
		if (c.moveToFirst()) {
			fileInfo = new FileInfo(c);
		}

		c.close();
		databaseHelper.close();

		return fileInfo;
	}

	private static ContentValues toValues(FileInfo fileInfo) {
		ContentValues values = new ContentValues();
		values.put(SIP_MESSAGE_ID, fileInfo.getSipMsgId());
		values.put(FILE_SIZE, fileInfo.getFileSize());
		values.put(FILE_PATH, fileInfo.getFilePath());
		values.put(FILE_NAME, fileInfo.getFileName());
		values.put(FETCH_TOKEN, fileInfo.getFetchToken());
		values.put(IS_DOWNLOADED, fileInfo.isDownloaded());
		return values;
	}
}
