package com.bridenix.connectivitymanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import com.bridenix.api.SipProfile;
import com.bridenix.db.DBProvider;
import com.bridenix.service.SipService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.utils.Log;

/**
 * The SIP account rows (db.DBProvider) of the signed-in user. The stack registers the active
 * rows; a row is made the first time the user signs in with a URI.
 */
public class AccountSipManager {

    /**
     * Makes the account of this URI active, adding it when there is none. Returns its id.
     */
    public static long activateAccount(Context context, String uri) {
        long id = -1;
        Cursor c = context.getContentResolver().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION,
                SipProfile.FIELD_ACC_ID + "=?", new String[]{uri}, null);
        try {
            if (c != null && c.moveToFirst()) {
                id = new SipProfile(c).id;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (id == -1) {
            SipProfile profile = new SipProfile();
            profile.acc_id = uri;
            profile.display_name = SettingsManager.getUserName(context);
            id = Long.parseLong(context.getContentResolver()
                    .insert(SipProfile.ACCOUNT_URI, profile.getDbContentValues()).getLastPathSegment());
        } else {
            setActive(context, uri, true);
        }
        return id;
    }

    /**
     * Marks the account of this URI active or not; the stack registers only active accounts.
     */
    public static void setActive(Context context, String uri, boolean active) {
        ContentValues cv = new ContentValues();
        cv.put(SipProfile.FIELD_ACTIVE, active ? 1 : 0);
        context.getContentResolver().update(SipProfile.ACCOUNT_URI, cv, SipProfile.FIELD_ACC_ID + "=?", new String[]{uri});
    }

    /**
     * Unregisters every account from the stack and deletes the rows, so that another identity can
     * take their place.
     */
    public static void removeAccounts(SipService service) {
        try {
            service.getUserAccountService().unregisterAccounts();
        } catch (RemoteException e) {
            Log.e(AccountSipManager.class.getName(), "removeAccounts: " + e.getMessage());
        }
        service.getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);
    }
}
