package com.bridenix.ui.messages.receiver;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.bridenix.service.impl.ISipMessagingServiceImpl;
import com.bridenix.ui.messages.model.imessage_transfer.ITransferMsg;

/**
 * Hands the delivery status of a sent message (from the engine, or the send timeout) to the open
 * conversation, while its screen is attached.
 */
public class MsgDeliveryBR extends ConversationBR {

    private final ITransferMsg listener;
    private final Fragment screen;

    public MsgDeliveryBR(ITransferMsg listener, Fragment screen) {
        super(ISipMessagingServiceImpl.DELIVERY_STATUS_ACTION);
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
}
