package com.bridenix.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import com.bridenix.api.SipProfile;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.utils.Log;

/**
 * Places the calls the screens ask for through the SIP service, from the user's active account.
 * The service's engine then brings up the in-call screen.
 */
public class DiallerService {

    private static DiallerService instance = null;

    private final Context context;

    private DiallerService(Context context) {
        this.context = context;
    }

    public static synchronized DiallerService getInstance(Context context) {
        if (instance == null) {
            instance = new DiallerService(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Calls the contact with this URI. Throws when the service is not running.
     */
    public void placeCallFromBuddyList(String uri) throws RemoteException {
        int accountId = (int) getActiveAccountId();
        Log.d(getClass().getName(), "placeCallFromBuddyList: uri=" + uri + "; account=" + accountId);
        ServiceProvider.getService().makeCall(uri, accountId);
    }

    /** The id of the first active account, or -1 when there is none. */
    private long getActiveAccountId() {
        long id = -1;
        Cursor c = context.getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] { SipProfile.FIELD_ID },
                SipProfile.FIELD_ACTIVE + "=?", new String[] { "1" }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return id;
    }
}
