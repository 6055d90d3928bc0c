package com.bridenix.api;

import android.net.Uri;

/**
 * Constants shared by the service, its content provider and the screens.
 */
public final class SipManager {

    /** Authority of the app's account / account-status / call-log provider (db.DBProvider). */
    public static final String AUTHORITY = "com.bridenix.db";

    /** Call log: columns _id, name, numberlabel, numbertype, duration, date, new, number, type, account_id. */
    public static final Uri CALLLOG_URI = Uri.parse("content://" + AUTHORITY + "/calllogs");

    /** Presence of an account or a buddy; its name() is the status text sent with presence events. */
    public enum PresenceStatus {
        UNKNOWN, ONLINE, OFFLINE, BUSY, AWAY
    }

    private SipManager() {
    }
}
