package com.bridenix.connectivitymanager;

import android.content.Context;
import android.os.RemoteException;

import com.bridenix.api.ISipService;
import com.bridenix.api.ISipUserAccountService;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.utils.Log;

/**
 * Signs the user's SIP account in and out of the running service, and tells listeners when its
 * registration changes. Profile state: 1 signed in (registered), 2 signed out.
 */
public class AccountConnectivity {

    public static final int PROFILE_STATE_SIGNED_IN = 1;
    public static final int PROFILE_STATE_SIGNED_OUT = 2;

    private static AccountConnectivity instance = null;

    private final Context context;
    private final AccountConnectivityNotifier notifier;

    private AccountConnectivity(Context context) {
        this.context = context;
        this.notifier = new AccountConnectivityNotifier(context);
    }

    public static synchronized AccountConnectivity getInstance(Context context) {
        if (instance == null) {
            instance = new AccountConnectivity(context.getApplicationContext());
        }
        return instance;
    }

    static int getProfileStateFor(int onlineState) {
        return onlineState == AccountConnectivityNotifier.ONLINE ? PROFILE_STATE_SIGNED_IN : PROFILE_STATE_SIGNED_OUT;
    }

    public int getProfileState() {
        return getProfileStateFor(AccountConnectivityNotifier.getOnlineState());
    }

    public void addListener(IAccountConnectivity listener) {
        notifier.addListener(listener);
    }

    public void removeListener(IAccountConnectivity listener) {
        notifier.removeListener(listener);
    }

    /**
     * Activates the account of this URI and registers it, when the service runs and the session
     * is logged in. Otherwise the listeners are told at once that nothing changed.
     */
    public void signInProfileWithUri(String uri) {
        ISipService service = ServiceProvider.getService();
        try {
            if (uri != null && service != null) {
                ISipUserAccountService accountService = service.getUserAccountService();
                if (accountService.isSessionLogged() == 1) {
                    AccountSipManager.activateAccount(context, uri);
                    accountService.addAllAccounts();
                    return;
                }
            }
        } catch (RemoteException e) {
            Log.e(getClass().getName(), "signInProfileWithUri: " + e.getMessage());
        }
        notifier.notifyListeners();
    }

    /**
     * Unregisters the accounts. When the user asks for it, the account is also made inactive, so
     * that a restart of the stack does not sign it in again; the app closing keeps it active.
     */
    public void signOutProfileWithUri(String uri, boolean userInitiated) {
        ISipService service = ServiceProvider.getService();
        try {
            if (service != null) {
                if (userInitiated && uri != null) {
                    AccountSipManager.setActive(context, uri, false);
                }
                service.getUserAccountService().removeAllAccounts();
                return;
            }
        } catch (RemoteException e) {
            Log.e(getClass().getName(), "signOutProfileWithUri: " + e.getMessage());
        }
        notifier.notifyListeners();
    }
}
