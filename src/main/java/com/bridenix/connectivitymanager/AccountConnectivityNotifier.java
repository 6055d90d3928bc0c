/*
 * A ContentObserver on the account-status rows, registered when it is constructed. Each change,
 * and each direct notifyListeners call from AccountConnectivity, posts a main-thread task. That
 * task scans the status rows for a registered account, maps the result to profile state 1 or 2,
 * and gives it with the user's URI to every listener. The listener list is copy-on-write because
 * it is changed from callers while the posted task iterates it.
 */
package com.bridenix.connectivitymanager;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.bridenix.api.SipProfile;
import com.bridenix.api.SipProfileState;
import com.bridenix.service.SipService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.utils.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the account-status rows the SIP stack writes and tells the listeners, on the main
 * thread, whenever they change.
 */
public class AccountConnectivityNotifier extends ContentObserver {

    public static final int ONLINE = 0;
    public static final int OFFLINE = 1;

    private final Context context;
    private final List<IAccountConnectivity> listeners = new CopyOnWriteArrayList<IAccountConnectivity>();

    public AccountConnectivityNotifier(Context context) {
        // A handler on the main looper makes the framework deliver onChange on the main thread.
        super(new Handler(Looper.getMainLooper()));
        this.context = context;
        // Descendants are included, so a change notified on a single status row URI also reaches
        // this observer.
        context.getContentResolver().registerContentObserver(SipProfile.ACCOUNT_STATUS_URI, true, this);
    }

    /**
     * 0 (online) while an account of the running service is registered, 1 otherwise.
     */
    public static int getOnlineState() {
        // With no running service there are no status rows worth reading, so the state is offline
        // without a query.
        SipService service = SipService.getInstance();
        if (service == null) {
            return OFFLINE;
        }
        Cursor c = null;
        try {
            c = service.getContentResolver().query(SipProfile.ACCOUNT_STATUS_URI, null, null, null, null);
            // The method returns at the first row that is valid for a call. For example, with two
            // rows where only the second is registered, the result is ONLINE. The finally block
            // closes the cursor on that early return too.
            if (c != null && c.moveToFirst()) {
                do {
                    if (new SipProfileState(c).isValidForCall()) {
                        return ONLINE;
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // Any failure while querying or reading is logged and counts as offline.
            Log.e(AccountConnectivityNotifier.class.getName(), "getOnlineState: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return OFFLINE;
    }

    public void addListener(IAccountConnectivity listener) {
        // Listeners are kept once each.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(IAccountConnectivity listener) {
        listeners.remove(listener);
    }

    @Override
    public void onChange(boolean selfChange) {
        notifyListeners();
    }

    /**
     * Tells every listener the current state, on the main thread.
     */
    public void notifyListeners() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The state is computed when the task runs, not when the change fired. Several
                // quick changes may therefore each deliver the same latest state.
                int state = AccountConnectivity.getProfileStateFor(getOnlineState());
                String uri = SettingsManager.getUserUri(context);
                for (IAccountConnectivity listener : listeners) {
                    listener.accountStatusChanged(uri, state);
                }
            }
        });
    }
}
