/*
 * A base receiver for one action: subclasses supply updateContactsVisibility, and the owner calls
 * registerBR and unregisterBR around the time it wants updates.
 */
package com.bridenix.ui.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridenix.utils.Log;
import com.bridenix.utils.Receivers;

/**
 * Lets a screen that shows one contact react when contacts are hidden, shown or deleted
 * (broadcast "contact.visibility.action", sent after a group-visibility sync).
 */
public abstract class ContactVisibilityBR extends BroadcastReceiver {

    public static final String CONTACT_VISIBILITY_ACTION = "contact.visibility.action";

    /**
     * The context given at construction both registers and unregisters this receiver, so both
     * calls use the same one.
     */
    private final Context context;

    public ContactVisibilityBR(Context context) {
        this.context = context;
    }

    public abstract void updateContactsVisibility();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, although the filter only admits this one.
        if (CONTACT_VISIBILITY_ACTION.equals(intent.getAction())) {
            updateContactsVisibility();
        }
    }

    public void registerBR() {
        IntentFilter filter = new IntentFilter(CONTACT_VISIBILITY_ACTION);
        Receivers.registerNotExported(context, this, filter);
    }

    public void unregisterBR() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is only logged, so calling this twice or before registerBR does not throw.
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            Log.e(getClass().getName(), "unregisterBR: " + e.getMessage());
        }
    }
}
