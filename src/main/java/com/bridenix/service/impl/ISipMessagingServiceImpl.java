package com.bridenix.service.impl;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.bridenix.api.ISipMessagingService;
import com.bridenix.autoresend.ARMStruct;
import com.bridenix.autoresend.AutoResendMessageEngine;
import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.database.message.MessageStruct;
import com.bridenix.file_transfer.engine.FileDownloadEngine;
import com.bridenix.service.SipService;
import com.bridenix.service.impl.messages.lifetime.MessagesLifetimeManager;
import com.bridenix.smessage.SMessageJNI;
import com.bridenix.smessage.SMessageTimeoutManager;
import com.bridenix.smessage.SMessagesLifetimeUpdatedBR;
import com.bridenix.utils.Log;
import com.bridenix.utils.Receivers;
import com.bridenix.utils.Sanitizer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Secure-messaging part of the service: sends messages through the engine, follows their
 * delivery (engine callback, or the send timeout), and owns the message lifetime check and the
 * receiver that tells screens how many messages it deleted.
 */
public class ISipMessagingServiceImpl extends ISipMessagingService.Stub {

    public static final String DELIVERY_STATUS_ACTION = "SMESSAGE.DELIVERY_STATUS_CALLBACK";
    public static final String DELIVERY_STATUS_SIP_CODE = "SMESSAGE.SIP_RETURN_CODE";
    public static final String DELIVERY_STATUS_MESSAGE_UID = "SMESSAGE.MESSAGE_UID";

    /** A message asked for with createMessage was stored and queued (MESSAGE_CREATED_OK true) or not. */
    public static final String MESSAGE_CREATED_ACTION = "SMESSAGE.MESSAGE_CREATED";
    public static final String MESSAGE_CREATED_OK = "SMESSAGE.MESSAGE_CREATED_OK";
    /** A message from MESSAGE_SENDER (its uri) was stored. */
    public static final String MESSAGE_RECEIVED_ACTION = "SMESSAGE.MESSAGE_RECEIVED";
    public static final String MESSAGE_SENDER = "SMESSAGE.MESSAGE_SENDER";

    /** The app's single SIP account, as the auto-resend selectors queue it. */
    static final long ACCOUNT_ID = 1L;

    /** Delivery status of a message the engine did not take. */
    private static final int NOT_SENT_SIP_CODE = 404;

    private final SipService mService;
    private final MessagesLifetimeManager messagesLifetimeManager;
    private final SMessagesLifetimeUpdatedBR messagesLifetimeUpdatedBR = new SMessagesLifetimeUpdatedBR();
    private final SMessageTimeoutManager timeoutManager = new SMessageTimeoutManager();

    private final SMessageJNI.Callback engineCallback = new SMessageJNI.Callback() {
        @Override
        public void messageReceived(String fromUri, byte[] payload, int contentType) {
            onMessageReceived(fromUri, payload, contentType);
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
        Receivers.registerNotExported(mService, messagesLifetimeUpdatedBR, new IntentFilter(SMessagesLifetimeUpdatedBR.SMESSAGE_LIFETIME_UPDATED_BR));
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

    /**
     * Encrypts text for the contact (and for us, so our copy can be shown), stores it with its
     * encrypted form for resending, tells the screen (MESSAGE_CREATED_ACTION) and queues it for
     * the engine.
     *
     * @param type the content type (0 text)
     */
    @Override
    public void createMessage(String text, int type, int contactId) {
        DatabaseProvider databaseProvider = mService.getDatabaseProvider();
        ContactStruct contact = databaseProvider.getContactsDBHelper().getContactWithId(contactId);
        byte[] encrypted = contact == null ? null
                : SMessageJNI.encrypt(text.getBytes(StandardCharsets.UTF_8), new byte[][]{contact.getCertificate()});
        int now = (int) (System.currentTimeMillis() / 1000);
        int msgId = -1;
        if (encrypted != null) {
            MessageStruct message = new MessageStruct(MessageStruct.TYPE_SENT, contactId, encrypted, now, now,
                    MessageStruct.READ, MessageStruct.DELIVERY_STATUS_IN_PROGRESS);
            message.setContentType(type);
            msgId = databaseProvider.getMessagesDBHelper().insertMessage(message, encrypted);
        }
        Log.d(getClass().getName(), "createMessage: message " + msgId + " for contact " + contactId);

        Intent intent = new Intent(MESSAGE_CREATED_ACTION);
        intent.setPackage(mService.getPackageName());
        intent.putExtra(MESSAGE_CREATED_OK, msgId != -1);
        mService.sendBroadcast(intent);

        if (msgId != -1) {
            addMessageToRTQueue(encrypted, type, msgId, now, contact.getUri(), ACCOUNT_ID);
        }
    }

    /**
     * Queues a stored message (new or to be resent) with the auto-resend engine, which sends it
     * now and again when its contact comes online while it is undelivered.
     */
    @Override
    public void addMessageToRTQueue(byte[] encrypted, int contentType, int msgId, int dateCreatedSec, String uri, long accId) {
        mService.getDatabaseProvider().getMessagesDBHelper().updateMessageDeliveryStatus(MessageStruct.DELIVERY_STATUS_IN_PROGRESS, msgId);
        ARMStruct message = new ARMStruct(uri, encrypted, msgId, accId, ARMStruct.ARM_TYPE.MESSAGE, dateCreatedSec);
        message.setFile(contentType == MessageStruct.TYPE_FILE);
        AutoResendMessageEngine.getInstance().addMsgToUserQueue(message);
    }

    /** Drops a message that must not be sent (e.g. its file could not be uploaded). */
    public void removeMessageFromTTQueue(int msgId) {
        timeoutManager.invalidateTimeoutTask(msgId);
        AutoResendMessageEngine.getInstance().removeMsgFromUserQueue(msgId, ARMStruct.ARM_TYPE.MESSAGE);
    }

    /**
     * A file message's upload is done: its body becomes the file info (name, size, download
     * token), encrypted for the partner, and the queued message is sent with it.
     */
    public void updateMessageInRTQueue(int partnerId, int msgId, String token) {
        DatabaseProvider databaseProvider = mService.getDatabaseProvider();
        ContactStruct contact = databaseProvider.getContactsDBHelper().getContactWithId(partnerId);
        byte[] encrypted = SMessageJNI.encrypt(token.getBytes(StandardCharsets.UTF_8), new byte[][]{contact.getCertificate()});
        MessageStruct message = databaseProvider.getMessagesDBHelper().selectMessageWithId(msgId);
        message.setMessage(encrypted);
        databaseProvider.getMessagesDBHelper().updateMessage(message);
        AutoResendMessageEngine.getInstance().updateMsgInUserQueue(contact.getUri(), msgId, encrypted);
    }

    /**
     * Stores a message from a known contact (once: a repeated delivery has the same hash),
     * notifies the user and tells the screens (MESSAGE_RECEIVED_ACTION).
     */
    private void onMessageReceived(String fromUri, byte[] payload, int contentType) {
        DatabaseProvider databaseProvider = mService.getDatabaseProvider();
        ContactStruct contact = databaseProvider.getContactsDBHelper().getContactWithUri(Sanitizer.sanitizeUri(fromUri));
        if (contact == null) {
            Log.e(getClass().getName(), "messageReceived: dropped, " + fromUri + " is no contact");
            return;
        }
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(payload);
        } catch (Exception e) {
            Log.e(getClass().getName(), "messageReceived: no hash", e);
            return;
        }
        if (databaseProvider.getMessagesDBHelper().selectMessageWithHash(hash) != null) {
            Log.d(getClass().getName(), "messageReceived: already stored");
            return;
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        MessageStruct message = new MessageStruct(MessageStruct.TYPE_RECEIVED, contact.getId(), payload, now, now,
                MessageStruct.UNREAD, MessageStruct.DELIVERY_STATUS_SENT);
        message.setContentType(contentType);
        message.setHash(hash);
        int msgId = databaseProvider.getMessagesDBHelper().insertMessage(message);
        if (msgId == -1) {
            return;
        }
        if (contentType == MessageStruct.TYPE_FILE) {
            message.setId(msgId);
            FileDownloadEngine.getInstance().startDownload(message);
        }

        mService.notificationManager.showNotificationForMessage(contact.getName());
        Intent intent = new Intent(MESSAGE_RECEIVED_ACTION);
        intent.setPackage(mService.getPackageName());
        intent.putExtra(MESSAGE_SENDER, fromUri);
        mService.sendBroadcast(intent);
    }
}
