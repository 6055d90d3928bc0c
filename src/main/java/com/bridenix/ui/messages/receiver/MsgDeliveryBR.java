package com.bridenix.ui.messages.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.fragment.app.Fragment;

import com.bridenix.service.impl.ISipMessagingServiceImpl;
import com.bridenix.ui.messages.model.imessage_transfer.ITransferMsg;
import com.bridenix.utils.Log;

/**
 * Hands the delivery status of a sent message (from the engine, or the send timeout) to the open
 * conversation, while its screen is attached.
 */
public class MsgDeliveryBR extends BroadcastReceiver {

    private final ITransferMsg listener;
    private final Fragment screen;

    public MsgDeliveryBR(ITransferMsg listener, Fragment screen) {
        this.listener = listener;
        this.screen = screen;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ISipMessagingServiceImpl.DELIVERY_STATUS_ACTION.equals(intent.getAction()) || !screen.isAdded()) {
            return;
        }
        listener.messageDeliveryStatusReceived(
                intent.getIntExtra(ISipMessagingServiceImpl.DELIVERY_STATUS_MESSAGE_UID, -1),
                intent.getIntExtra(ISipMessagingServiceImpl.DELIVERY_STATUS_SIP_CODE, -1));
    }

    public void registerBR(Context context) {
        IntentFilter filter = new IntentFilter(ISipMessagingServiceImpl.DELIVERY_STATUS_ACTION);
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
