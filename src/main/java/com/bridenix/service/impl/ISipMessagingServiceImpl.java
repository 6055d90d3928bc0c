package com.bridenix.service.impl;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.bridenix.api.ISipMessagingService;
import com.bridenix.autoresend.ARMStruct;
import com.bridenix.autoresend.AutoResendMessageEngine;
import com.bridenix.service.SipService;
import com.bridenix.service.impl.messages.lifetime.MessagesLifetimeManager;
import com.bridenix.smessage.SMessageJNI;
import com.bridenix.smessage.SMessageTimeoutManager;
import com.bridenix.smessage.SMessagesLifetimeUpdatedBR;
import com.bridenix.utils.Log;

/**
 * Secure-messaging part of the service: sends messages through the engine, follows their
 * delivery (engine callback, or the send timeout), and owns the message lifetime check and the
 * receiver that tells screens how many messages it deleted.
 */
public class ISipMessagingServiceImpl extends ISipMessagingService.Stub {

    public static final String DELIVERY_STATUS_ACTION = "SMESSAGE.DELIVERY_STATUS_CALLBACK";
    public static final String DELIVERY_STATUS_SIP_CODE = "SMESSAGE.SIP_RETURN_CODE";
    public static final String DELIVERY_STATUS_MESSAGE_UID = "SMESSAGE.MESSAGE_UID";

    /** Delivery status of a message the engine did not take. */
    private static final int NOT_SENT_SIP_CODE = 404;

    private final SipService mService;
    private final MessagesLifetimeManager messagesLifetimeManager;
    private final SMessagesLifetimeUpdatedBR messagesLifetimeUpdatedBR = new SMessagesLifetimeUpdatedBR();
    private final SMessageTimeoutManager timeoutManager = new SMessageTimeoutManager();

    private final SMessageJNI.Callback engineCallback = new SMessageJNI.Callback() {
        @Override
        public void messageReceived(String fromUri, byte[] payload, int contentType) {
            // Storing and announcing incoming messages is written by the messaging issue.
            Log.d(ISipMessagingServiceImpl.class.getName(), "messageReceived from " + fromUri + " type " + contentType);
        }

        @Override
        public void deliveryStatus(int uid, int sipCode) {
            onDeliveryStatus(uid, sipCode);
        }
    };

    public ISipMessagingServiceImpl(SipService service) {
        mService = service;
        messagesLifetimeManager = new MessagesLifetimeManager(service);
    }

    public SMessagesLifetimeUpdatedBR getMessagesLifetimeUpdatedBR() {
        return messagesLifetimeUpdatedBR;
    }

    public void registerBroadcastReceivers() {
        messagesLifetimeManager.registerBroadcastReceivers();
        mService.registerReceiver(messagesLifetimeUpdatedBR,
                new IntentFilter(SMessagesLifetimeUpdatedBR.SMESSAGE_LIFETIME_UPDATED_BR));
    }

    public void unregisterBroadcastReceivers() {
        messagesLifetimeManager.unregisterBroadcastReceivers();
        try {
            mService.unregisterReceiver(messagesLifetimeUpdatedBR);
        } catch (IllegalArgumentException e) {
            Log.e(getClass().getName(), "unregisterBroadcastReceivers: " + e.getMessage());
        }
    }

    /** Has the engine report incoming messages and delivery results to this service. */
    public void registerSMessageCallback() throws RemoteException {
        SMessageJNI.registerCallback(engineCallback);
    }

    /**
     * Sends an encrypted message (contentType 0 text, 2 file) to uri. Its delivery status comes
     * from the engine, or from the send timeout when the engine never answers.
     */
    public void sendMessage(byte[] payload, int contentType, int uid, String uri, long accId) {
        timeoutManager.addTimeoutTask(mService, uid);
        if (SMessageJNI.sendMessage(payload, contentType, uid, uri, accId) != 0) {
            Log.e(getClass().getName(), "sendMessage: message " + uid + " not taken by the engine");
            onDeliveryStatus(uid, NOT_SENT_SIP_CODE);
        }
    }

    private void onDeliveryStatus(int uid, int sipCode) {
        Log.d(getClass().getName(), "Delivery status of message " + uid + ": " + sipCode);
        timeoutManager.invalidateTimeoutTask(uid);
        mService.getDatabaseProvider().getMessagesDBHelper().updateMessageDeliveryStatus(sipCode, uid);
        AutoResendMessageEngine.getInstance().receiveMessageAck(sipCode, uid, ARMStruct.ARM_TYPE.MESSAGE);
        Intent intent = new Intent(DELIVERY_STATUS_ACTION);
        intent.putExtra(DELIVERY_STATUS_SIP_CODE, sipCode);
        intent.putExtra(DELIVERY_STATUS_MESSAGE_UID, uid);
        mService.sendBroadcast(intent);
    }

    @Override
    public void setIgnoredUserForMessagesLifetimeCheck(int contactId, String contactUri) {
        messagesLifetimeManager.setIgnoredUser(contactId, contactUri);
    }

    @Override
    public void createMessage(String text, int type, int contactId) {
        throw new UnsupportedOperationException("Creating messages is written by the messaging issue");
    }

    @Override
    public void addMessageToRTQueue(byte[] encrypted, int contentType, int msgId, int dateCreatedSec, String uri, long accId) {
        throw new UnsupportedOperationException("The resend queue of messages is written by the messaging issue");
    }
}
