package com.bridenix.buddies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridenix.api.SipManager;

/**
 * Receives the buddy presence broadcasts of the service's PresenceManager. Both extras are byte
 * arrays: the buddy's URI and its status text, e.g. "ONLINE". The URI
 * "COM.BRIDENIX.BUDDIES.ALL.STATE.CHANGED" stands for every buddy at once.
 */
public class BuddyListBR extends BroadcastReceiver {

    public static final String BUDDY_LIST_BR_IDENTIFIER = "com.bridenix.buddies.BUDDY_STATE_CHANGED";
    public static final String BUDDY_LIST_BUDDY_URI = "com.bridenix.buddies.BUDDY_URI";
    public static final String BUDDY_LIST_BUDDY_STATE = "com.bridenix.buddies.BUDDY_STATE";

    private final IBuddyStateChangedListener listener;

    public BuddyListBR(IBuddyStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        byte[] uri = intent.getByteArrayExtra(BUDDY_LIST_BUDDY_URI);
        byte[] state = intent.getByteArrayExtra(BUDDY_LIST_BUDDY_STATE);
        if (uri == null || state == null) {
            return;
        }
        listener.buddyStateChanged(new String(uri),
                new String(state).equalsIgnoreCase(SipManager.PresenceStatus.ONLINE.name()));
    }
}
