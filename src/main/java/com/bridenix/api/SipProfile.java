/*
 * Maps one account row between the app's content provider and Java. The Cursor constructor reads
 * whichever known columns a query returned, getDbContentValues turns the fields back into values
 * for an insert or update, and getProfileFromDbId fetches one row by id. A column left out of the
 * projection keeps its field default, so a narrow query yields a partly filled profile.
 */
package com.bridenix.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * One SIP account row of the accounts table (db.DBProvider).
 */
public class SipProfile {

    public static final String FIELD_ID = "id";
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_WIZARD = "wizard";
    public static final String FIELD_DISPLAY_NAME = "display_name";
    /** SIP URI of the account, e.g. sips:serial@host. */
    public static final String FIELD_ACC_ID = "acc_id";
    /** Registrar URI, e.g. sips:host:port. */
    public static final String FIELD_REG_URI = "reg_uri";

    public static final Uri ACCOUNT_URI = Uri.parse("content://" + SipManager.AUTHORITY + "/accounts");
    /**
     * Base that getProfileFromDbId appends a row id to, for example id 7 on this base for a
     * single-account query.
     */
    public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + SipManager.AUTHORITY + "/accounts/");
    /** Registration state of the accounts in the stack: rows of SipProfileState. */
    public static final Uri ACCOUNT_STATUS_URI = Uri.parse("content://" + SipManager.AUTHORITY + "/accounts_status");

    /**
     * -1 marks a profile that is not stored yet; getDbContentValues then omits the id, so the
     * values carry no id at all.
     */
    public long id = -1;
    public boolean active = true;
    public String wizard = "BASIC";
    public String display_name = "";
    public String acc_id = null;
    public String reg_uri = null;

    public SipProfile() {
    }

    public SipProfile(Cursor c) {
        int i = c.getColumnIndex(FIELD_ID);
        if (i >= 0) id = c.getLong(i);
        i = c.getColumnIndex(FIELD_ACTIVE);
        // Only a stored 1 means active; 0 or any other number reads as inactive.
        if (i >= 0) active = c.getInt(i) == 1;
        i = c.getColumnIndex(FIELD_WIZARD);
        if (i >= 0) wizard = c.getString(i);
        i = c.getColumnIndex(FIELD_DISPLAY_NAME);
        if (i >= 0) display_name = c.getString(i);
        i = c.getColumnIndex(FIELD_ACC_ID);
        if (i >= 0) acc_id = c.getString(i);
        i = c.getColumnIndex(FIELD_REG_URI);
        if (i >= 0) reg_uri = c.getString(i);
    }

    public ContentValues getDbContentValues() {
        ContentValues cv = new ContentValues();
        // An unset id is left out of the values rather than written as -1; every other field is
        // always put, nulls included.
        if (id != -1) {
            cv.put(FIELD_ID, id);
        }
        cv.put(FIELD_ACTIVE, active ? 1 : 0);
        cv.put(FIELD_WIZARD, wizard);
        cv.put(FIELD_DISPLAY_NAME, display_name);
        cv.put(FIELD_ACC_ID, acc_id);
        cv.put(FIELD_REG_URI, reg_uri);
        return cv;
    }

    /**
     * The stored account with that id, or null when there is none.
     */
    public static SipProfile getProfileFromDbId(Context ctxt, long profileId, String[] projection) {
        SipProfile account = null;
        // The unsaved default id -1 skips the query entirely and returns null.
        if (profileId != -1) {
            Cursor c = ctxt.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, profileId),
                    projection, null, null, null);
            // A null cursor and an empty result both give null; the finally closes the cursor even
            // when the constructor throws.
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        account = new SipProfile(c);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return account;
    }
}
