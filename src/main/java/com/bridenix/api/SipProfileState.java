/*
 * Holds an account's place in the SIP stack and its registration outcome, built from a SipProfile,
 * from an accounts_status cursor row, or from a Parcel. getAsContentValue writes the fields back
 * as a row, and isValidForCall combines the active flag, stack membership and registration status
 * to decide whether the account can take a call. The comparator gives lists of account states a
 * fixed order by database id.
 */
package com.bridenix.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * Registration state of one account in the SIP stack: a row of SipProfile.ACCOUNT_STATUS_URI.
 */
public class SipProfileState implements Parcelable {

    public static final String ACCOUNT_ID = "id";
    public static final String PJSUA_ID = "pjsua_id";
    public static final String ACTIVE = "active";
    public static final String DISPLAY_NAME = "display_name";
    public static final String ACC_ID = "acc_id";
    public static final String STATUS_CODE = "status_code";
    public static final String STATUS_TEXT = "status_text";
    public static final String EXPIRES = "expires";
    /** SIP status of adding the account to the stack (200 = added). */
    public static final String ADDED_STATUS = "added_status";
    public static final String REG_URI = "reg_uri";

    /** SIP status code of a successful registration. */
    public static final int STATUS_OK = 200;

    /**
     * Defaults stand for an account not in the stack (pjsuaId -1) with no registration result:
     * statusCode -1 and expires 0 both fail isValidForCall until set.
     */
    private long databaseId = -1;
    private int pjsuaId = -1;
    private boolean active = false;
    private String displayName = "";
    private String accId = null;
    private int statusCode = -1;
    private String statusText = "";
    private int expires = 0;

    public SipProfileState() {
    }

    /**
     * Copies only the stored account fields; stack id, status and expiry keep their defaults, so
     * the new state is not valid for a call until those are set.
     */
    public SipProfileState(SipProfile account) {
        databaseId = account.id;
        active = account.active;
        displayName = account.display_name;
        accId = account.acc_id;
    }

    /**
     * As with SipProfile, a column missing from the projection leaves that field at its default.
     */
    public SipProfileState(Cursor c) {
        int i = c.getColumnIndex(ACCOUNT_ID);
        if (i >= 0) databaseId = c.getLong(i);
        i = c.getColumnIndex(PJSUA_ID);
        if (i >= 0) pjsuaId = c.getInt(i);
        i = c.getColumnIndex(ACTIVE);
        if (i >= 0) active = c.getInt(i) == 1;
        i = c.getColumnIndex(DISPLAY_NAME);
        if (i >= 0) displayName = c.getString(i);
        i = c.getColumnIndex(ACC_ID);
        if (i >= 0) accId = c.getString(i);
        i = c.getColumnIndex(STATUS_CODE);
        if (i >= 0) statusCode = c.getInt(i);
        i = c.getColumnIndex(STATUS_TEXT);
        if (i >= 0) statusText = c.getString(i);
        i = c.getColumnIndex(EXPIRES);
        if (i >= 0) expires = c.getInt(i);
    }

    /**
     * Field order must match writeToParcel: long, int, flag, string, string, int, string, int.
     */
    private SipProfileState(Parcel in) {
        databaseId = in.readLong();
        pjsuaId = in.readInt();
        active = in.readInt() == 1;
        displayName = in.readString();
        accId = in.readString();
        statusCode = in.readInt();
        statusText = in.readString();
        expires = in.readInt();
    }

    public ContentValues getAsContentValue() {
        ContentValues cv = new ContentValues();
        // Every field is written, -1 defaults included, unlike SipProfile.getDbContentValues,
        // which leaves out an unset id.
        cv.put(ACCOUNT_ID, databaseId);
        cv.put(PJSUA_ID, pjsuaId);
        cv.put(ACTIVE, active ? 1 : 0);
        cv.put(DISPLAY_NAME, displayName);
        cv.put(ACC_ID, accId);
        cv.put(STATUS_CODE, statusCode);
        cv.put(STATUS_TEXT, statusText);
        cv.put(EXPIRES, expires);
        return cv;
    }

    public long getDatabaseId() { return databaseId; }
    public int getPJSUAId() { return pjsuaId; }
    public void setPJSUAId(int pjsuaId) { this.pjsuaId = pjsuaId; }
    public boolean isActive() { return active; }
    public String getDisplayName() { return displayName; }
    public String getAccId() { return accId; }
    public int getStatusCode() { return statusCode; }
    public void setStatusCode(int statusCode) { this.statusCode = statusCode; }
    public String getStatusText() { return statusText; }
    public void setStatusText(String statusText) { this.statusText = statusText; }
    public int getExpires() { return expires; }
    public void setExpires(int expires) { this.expires = expires; }

    /**
     * Decided by pjsuaId alone; setting it back to -1 marks the account as out of the stack again.
     */
    public boolean isAddedToStack() {
        return pjsuaId != -1;
    }

    /** Usable for a call: active, in the stack and registered (200, not expired). */
    public boolean isValidForCall() {
        // Worked: active, pjsuaId 0, statusCode 200 and expires 3600 give true, because 0 is a
        // valid stack id; the same with expires 0 or statusCode 403 gives false.
        return active && isAddedToStack() && statusCode == STATUS_OK && expires > 0;
    }

    /** Oldest account first. */
    public static Comparator<SipProfileState> getComparator() {
        return new Comparator<SipProfileState>() {
            @Override
            public int compare(SipProfileState a, SipProfileState b) {
                // Long.compare avoids the overflow that subtracting two long ids and narrowing to
                // int could cause; equal ids compare as 0.
                return Long.compare(a.databaseId, b.databaseId);
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the Parcel constructor; a change to one order alone would shift every later
        // field.
        dest.writeLong(databaseId);
        dest.writeInt(pjsuaId);
        dest.writeInt(active ? 1 : 0);
        dest.writeString(displayName);
        dest.writeString(accId);
        dest.writeInt(statusCode);
        dest.writeString(statusText);
        dest.writeInt(expires);
    }

    /**
     * Android rebuilds a Parcelable through this static field, which must be named CREATOR;
     * createFromParcel delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<SipProfileState> CREATOR = new Parcelable.Creator<SipProfileState>() {
        public SipProfileState createFromParcel(Parcel in) {
            return new SipProfileState(in);
        }

        public SipProfileState[] newArray(int size) {
            return new SipProfileState[size];
        }
    };
}
