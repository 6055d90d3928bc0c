package com.bridenix.ui.messages.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.bridenix.service.impl.ISipMessagingServiceImpl;
import com.bridenix.ui.messages.model.imessage_transfer.ITransferMsg;
import com.bridenix.utils.Log;

/**
 * Tells an open conversation what the messaging service did: a message it was asked to create is
 * stored and queued (or not), and a message arrived.
 */
public class MessageCreationBR extends BroadcastReceiver {

    private final ITransferMsg listener;

    public MessageCreationBR(ITransferMsg listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ISipMessagingServiceImpl.MESSAGE_CREATED_ACTION.equals(intent.getAction())) {
            listener.stopLoading(intent.getBooleanExtra(ISipMessagingServiceImpl.MESSAGE_CREATED_OK, false));
        } else if (ISipMessagingServiceImpl.MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
            listener.messageReceived(intent.getStringExtra(ISipMessagingServiceImpl.MESSAGE_SENDER));
        }
    }

    public void registerBR(Context context) {
        IntentFilter filter = new IntentFilter(ISipMessagingServiceImpl.MESSAGE_CREATED_ACTION);
        filter.addAction(ISipMessagingServiceImpl.MESSAGE_RECEIVED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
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
