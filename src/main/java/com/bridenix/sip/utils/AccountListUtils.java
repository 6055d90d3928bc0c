/*
 * Queries the status row for one account id and turns it into an AccountStatusDisplay whose single
 * flag is that row's validity for calls.
 */
package com.bridenix.sip.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.bridenix.api.SipProfile;
import com.bridenix.api.SipProfileState;

/**
 * How an account shows to the user, read from its registration state.
 */
public final class AccountListUtils {

    public static final class AccountStatusDisplay {
        /** Registered and usable for calls. */
        public boolean availableForCalls = false;
    }

    private AccountListUtils() {
    }

    public static AccountStatusDisplay getAccountDisplay(Context context, long accountId) {
        AccountStatusDisplay display = new AccountStatusDisplay();
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_URI, accountId), null, null, null, null);
        // A null cursor, or one with no row for the id, leaves availableForCalls false, so an
        // unknown account shows as unavailable.
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    display.availableForCalls = new SipProfileState(c).isValidForCall();
                }
            } finally {
                // Closed in finally, even when reading the row throws.
                c.close();
            }
        }
        return display;
    }
}
