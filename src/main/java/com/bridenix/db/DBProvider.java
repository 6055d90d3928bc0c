/*
 * Maps each content URI through the UriMatcher to a table and, for a URI ending in a number, to
 * that table's id column. query, update and delete then put "id=?" before any caller selection and
 * bind the id as the first argument, so a row URI can be narrowed further but never widened. One
 * SQLiteOpenHelper, made in onCreate, owns the three tables. Query cursors watch the URI they were
 * read from, and writes notify the URI they were given.
 */
package com.bridenix.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bridenix.api.SipManager;
import com.bridenix.api.SipProfile;
import com.bridenix.api.SipProfileState;

/**
 * Content provider of the SIP accounts (SipProfile.ACCOUNT_URI, ACCOUNT_ID_URI_BASE), their
 * registration state in the stack (SipProfile.ACCOUNT_STATUS_URI) and the call log
 * (SipManager.CALLLOG_URI). Every change is notified on the URI it touched, so observers of a
 * table see changes to its rows too.
 */
public class DBProvider extends ContentProvider {

    /**
     * The accounts columns in the order the accounts table declares them. AccountSipManager builds
     * a SipProfile from a cursor with this projection.
     */
    public static final String[] ACCOUNT_FULL_PROJECTION = new String[] {
            SipProfile.FIELD_ID, SipProfile.FIELD_ACTIVE, SipProfile.FIELD_WIZARD,
            SipProfile.FIELD_DISPLAY_NAME, SipProfile.FIELD_ACC_ID, SipProfile.FIELD_REG_URI };

    private static final String DATABASE_NAME = "sip_accounts.db";
    /**
     * SQLiteOpenHelper calls onUpgrade on an existing database only when this number is raised.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String ACCOUNTS_TABLE = "accounts";
    private static final String ACCOUNTS_STATUS_TABLE = "accounts_status";
    private static final String CALLLOGS_TABLE = "calllogs";

    /**
     * Match codes: 1, 3 and 5 name whole tables, and 2, 4 and 6 name one row of the same table.
     */
    private static final int ACCOUNTS = 1;
    private static final int ACCOUNTS_ID = 2;
    private static final int ACCOUNTS_STATUS = 3;
    private static final int ACCOUNTS_STATUS_ID = 4;
    private static final int CALLLOGS = 5;
    private static final int CALLLOGS_ID = 6;

    /**
     * Paths that are not registered match NO_MATCH and are refused by tableAndIdColumn.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(SipManager.AUTHORITY, ACCOUNTS_TABLE, ACCOUNTS);
        // "#" matches only a numeric segment. For example, accounts/7 matches ACCOUNTS_ID, while
        // accounts/abc matches nothing and throws.
        URI_MATCHER.addURI(SipManager.AUTHORITY, ACCOUNTS_TABLE + "/#", ACCOUNTS_ID);
        URI_MATCHER.addURI(SipManager.AUTHORITY, ACCOUNTS_STATUS_TABLE, ACCOUNTS_STATUS);
        URI_MATCHER.addURI(SipManager.AUTHORITY, ACCOUNTS_STATUS_TABLE + "/#", ACCOUNTS_STATUS_ID);
        URI_MATCHER.addURI(SipManager.AUTHORITY, CALLLOGS_TABLE, CALLLOGS);
        URI_MATCHER.addURI(SipManager.AUTHORITY, CALLLOGS_TABLE + "/#", CALLLOGS_ID);
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A row inserted without FIELD_ACTIVE gets 1 and so counts as active.
            db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE + " ("
                    + SipProfile.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + SipProfile.FIELD_ACTIVE + " INTEGER DEFAULT 1, "
                    + SipProfile.FIELD_WIZARD + " TEXT, "
                    + SipProfile.FIELD_DISPLAY_NAME + " TEXT, "
                    + SipProfile.FIELD_ACC_ID + " TEXT, "
                    + SipProfile.FIELD_REG_URI + " TEXT)");
            // The account id is the primary key without autoincrement, so a state row per account
            // is kept by the replace-on-conflict insert.
            db.execSQL("CREATE TABLE " + ACCOUNTS_STATUS_TABLE + " ("
                    + SipProfileState.ACCOUNT_ID + " INTEGER PRIMARY KEY, "
                    + SipProfileState.PJSUA_ID + " INTEGER, "
                    + SipProfileState.ACTIVE + " INTEGER, "
                    + SipProfileState.DISPLAY_NAME + " TEXT, "
                    + SipProfileState.ACC_ID + " TEXT, "
                    + SipProfileState.STATUS_CODE + " INTEGER, "
                    + SipProfileState.STATUS_TEXT + " TEXT, "
                    + SipProfileState.EXPIRES + " INTEGER, "
                    + SipProfileState.ADDED_STATUS + " INTEGER, "
                    + SipProfileState.REG_URI + " TEXT)");
            db.execSQL("CREATE TABLE " + CALLLOGS_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, numberlabel TEXT, numbertype INTEGER, "
                    + "duration INTEGER, date INTEGER, new INTEGER, number TEXT, type INTEGER, account_id INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private Helper helper;

    @Override
    public boolean onCreate() {
        // The helper opens or creates the file only on the first getReadableDatabase or
        // getWritableDatabase call.
        helper = new Helper(getContext());
        return true;
    }

    /** Table of the URI and, for a row URI, the selection on its id; unknown URIs are refused. */
    private String[] tableAndIdColumn(Uri uri) {
        // For example, accounts_status/3 gives {accounts_status, ACCOUNT_ID}, and calllogs gives
        // {calllogs, null}.
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNTS: return new String[] { ACCOUNTS_TABLE, null };
            case ACCOUNTS_ID: return new String[] { ACCOUNTS_TABLE, SipProfile.FIELD_ID };
            case ACCOUNTS_STATUS: return new String[] { ACCOUNTS_STATUS_TABLE, null };
            case ACCOUNTS_STATUS_ID: return new String[] { ACCOUNTS_STATUS_TABLE, SipProfileState.ACCOUNT_ID };
            case CALLLOGS: return new String[] { CALLLOGS_TABLE, null };
            case CALLLOGS_ID: return new String[] { CALLLOGS_TABLE, "_id" };
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String whereWithId(String idColumn, String selection) {
        if (idColumn == null) {
            return selection;
        }
        String where = idColumn + "=?";
        // For example, an id column "id" with selection "active=1" gives "id=? AND (active=1)".
        // The parentheses keep an OR in the caller's selection from escaping the id filter. A null
        // or empty selection gives just "id=?".
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    private static String[] argsWithId(String idColumn, Uri uri, String[] selectionArgs) {
        if (idColumn == null) {
            return selectionArgs;
        }
        // The id goes first to bind to the leading "id=?". For example, accounts/7 with args {"x"}
        // gives {"7","x"}.
        String id = uri.getLastPathSegment();
        if (selectionArgs == null) {
            return new String[] { id };
        }
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }

    @Override
    public String getType(Uri uri) {
        String[] tableAndId = tableAndIdColumn(uri);
        // A table URI yields a dir MIME type, and a row URI yields an item type.
        return (tableAndId[1] == null ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + "vnd.bridenix." + tableAndId[0];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] tableAndId = tableAndIdColumn(uri);
        Cursor c = helper.getReadableDatabase().query(tableAndId[0], projection, whereWithId(tableAndId[1], selection),
                argsWithId(tableAndId[1], uri, selectionArgs), null, null, sortOrder);
        // The cursor is flagged as changed when this URI or one beneath it is notified.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] tableAndId = tableAndIdColumn(uri);
        // Working on a copy leaves the caller's values unchanged when the id is added.
        ContentValues cv = new ContentValues(values);
        if (tableAndId[1] != null) {
            // a row URI names the id of the new row
            cv.put(tableAndId[1], Long.parseLong(uri.getLastPathSegment()));
        }
        // one state row per account: a new state replaces the old one
        int conflict = ACCOUNTS_STATUS_TABLE.equals(tableAndId[0]) ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE;
        // CONFLICT_NONE is a plain insert, so a duplicate id in the accounts or calllogs table
        // fails with -1, and null is returned.
        long rowId = helper.getWritableDatabase().insertWithOnConflict(tableAndId[0], null, cv, conflict);
        if (rowId < 0) {
            return null;
        }
        // A table URI gets the new row id appended, for example accounts becomes accounts/12.
        // AccountSipManager parses that last segment as the account id.
        Uri rowUri = tableAndId[1] != null ? uri : ContentUris.withAppendedId(uri, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] tableAndId = tableAndIdColumn(uri);
        int count = helper.getWritableDatabase().update(tableAndId[0], values, whereWithId(tableAndId[1], selection),
                argsWithId(tableAndId[1], uri, selectionArgs));
        // Observers are notified only when some row changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] tableAndId = tableAndIdColumn(uri);
        int count = helper.getWritableDatabase().delete(tableAndId[0], whereWithId(tableAndId[1], selection),
                argsWithId(tableAndId[1], uri, selectionArgs));
        // Unlike update, delete notifies whatever the count, including zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
