package com.bridenix.ui.messages.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.bridenix.utils.Log;
import com.bridenix.utils.Receivers;

/** A receiver of the open conversation, registered for its actions while the screen shows. */
public abstract class ConversationBR extends BroadcastReceiver {

    private final String[] actions;

    protected ConversationBR(String... actions) {
        this.actions = actions;
    }

    public void registerBR(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        Receivers.registerNotExported(context, this, filter);
    }

    public void unregisterBR(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            Log.e(getClass().getName(), "unregisterBR: " + e.getMessage());
        }
    }
}
