package com.bridenix.ui.messages.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.bridenix.utils.Log;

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter, "com.bridenix.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    public void unregisterBR(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            Log.e(getClass().getName(), "unregisterBR: " + e.getMessage());
        }
    }
}
