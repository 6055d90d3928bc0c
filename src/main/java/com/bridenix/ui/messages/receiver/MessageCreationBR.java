package com.bridenix.ui.messages.receiver;

import android.content.Context;
import android.content.Intent;

import com.bridenix.service.impl.ISipMessagingServiceImpl;
import com.bridenix.ui.messages.model.imessage_transfer.ITransferMsg;

/**
 * Tells an open conversation what the messaging service did: a message it was asked to create is
 * stored and queued (or not), and a message arrived.
 */
public class MessageCreationBR extends ConversationBR {

    private final ITransferMsg listener;

    public MessageCreationBR(ITransferMsg listener) {
        super(ISipMessagingServiceImpl.MESSAGE_CREATED_ACTION, ISipMessagingServiceImpl.MESSAGE_RECEIVED_ACTION);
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
}
