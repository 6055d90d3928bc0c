/*
 * Broadcasts are acted on only between startMonitoring and stopMonitoring. Connectivity and VPN
 * actions go to onConnectivityChanged, which compares a type/subtype key with lastNetwork and then
 * either restarts or stops the stack. The account action re-adds the accounts directly, while
 * stopping and restarting are posted to the service's executor as SipRunnable jobs rather than run
 * on the receiver thread. startMonitoring must run first: it records the baseline network and
 * turns handling on.
 */
package com.bridenix.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;

import com.bridenix.service.SipService;
import com.bridenix.service.SipService.SameThreadException;
import com.bridenix.service.SipService.SipRunnable;
import com.bridenix.utils.Log;

/**
 * Receiver registered by SipService while the stack runs: restarts the stack when the network
 * changes, stops it when no usable network is left, and handles the service's own account-changed,
 * can-be-stopped and restart requests.
 */
public class DynamicReceiver4 extends BroadcastReceiver {

    public static final String ACTION_CONNECTIVITY_CHANGED = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";
    public static final String ACTION_ACCOUNT_CHANGED = "com.bridenix.service.ACCOUNT_CHANGED";
    public static final String ACTION_SIP_CAN_BE_STOPPED = "com.bridenix.service.ACTION_SIP_CAN_BE_STOPPED";
    public static final String ACTION_SIP_REQUEST_RESTART = "com.bridenix.service.ACTION_SIP_REQUEST_RESTART";

    protected final SipService service;
    /**
     * Starts false, so broadcasts arriving before startMonitoring or after stopMonitoring are
     * dropped at the top of onReceive.
     */
    private boolean monitoring = false;
    /** Network the stack was last started on ("" for none), to ignore repeats of the same state. */
    private String lastNetwork = null;

    public DynamicReceiver4(SipService aService) {
        service = aService;
    }

    /** Takes the current network as the one the stack runs on and starts reacting to broadcasts. */
    public void startMonitoring() {
        // The baseline is taken before handling is switched on. A connectivity broadcast for the
        // network already in use then matches lastNetwork and causes no restart.
        lastNetwork = currentNetwork();
        monitoring = true;
    }

    public void stopMonitoring() {
        monitoring = false;
    }

    private String currentNetwork() {
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            // The empty key means no connected network, so a second no-network broadcast equals
            // the first and the stop job is posted only once.
            return "";
        }
        // The subtype is part of the key, so a subtype change on the same network type counts as a
        // change and restarts the stack.
        return ni.getTypeName() + "/" + ni.getSubtypeName();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!monitoring || action == null) {
            return;
        }
        Log.d(getClass().getName(), "onReceive: " + action);

        if (action.equals(ACTION_CONNECTIVITY_CHANGED) || action.equals(ACTION_VPN_CONNECTIVITY)) {
            onConnectivityChanged();
        } else if (action.equals(ACTION_ACCOUNT_CHANGED)) {
            try {
                // A RemoteException is only logged; the receiver stays active and nothing is
                // retried.
                service.getUserAccountService().reAddAllAccounts();
            } catch (RemoteException e) {
                Log.e(getClass().getName(), "reAddAllAccounts failed", e);
            }
        } else if (action.equals(ACTION_SIP_CAN_BE_STOPPED)) {
            service.cleanStop();
        } else if (action.equals(ACTION_SIP_REQUEST_RESTART)) {
            restartStack();
        }
    }

    private void onConnectivityChanged() {
        String network = currentNetwork();
        if (network.equals(lastNetwork)) {
            return;
        }
        // The key is stored before the decision, so it also records the no-network state that led
        // to a stop.
        lastNetwork = network;
        // A changed key is not enough to restart: if the service judges connectivity invalid, the
        // stack is stopped instead.
        if (service.isConnectivityValid()) {
            Log.d(getClass().getName(), "Network is now " + network + ": restart the stack");
            restartStack();
        } else {
            Log.d(getClass().getName(), "No usable network: stop the stack");
            service.getExecutor().execute(new SipRunnable("stopSipStack") {
                @Override
                protected void doRun() throws SameThreadException {
                    service.stopSipStack();
                }
            });
        }
    }

    private void restartStack() {
        // ACTION_SIP_REQUEST_RESTART shares this path, so every restart runs on the service's
        // executor, not on the broadcast thread.
        service.getExecutor().execute(new SipRunnable("restartSipStack") {
            @Override
            protected void doRun() throws SameThreadException {
                service.restartSipStack();
            }
        });
    }
}
