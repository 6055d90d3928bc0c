package com.bridenix.ui.messages.model.imessage_transfer;

import com.bridenix.database.message.MessageStruct;
import com.bridenix.file_transfer.model.FileInfo;

/**
 * What an open conversation offers to its list rows and to the receivers that carry the service's
 * news (message created, delivery status, incoming message, file encrypted or downloaded).
 */
public interface ITransferMsg {

    /** A message from sender arrived. */
    void messageReceived(String sender);

    /** The message with msgId got a SIP delivery status (200 delivered, 404/408 failed). */
    void messageDeliveryStatusReceived(int msgId, int status);

    /** Shows a message to the user (and ends any progress dialog). */
    void showUIMsg(String title, String msg);

    /** Something happened to the message, told by action. */
    void updateMsg(int messageId, String action);

    void sendMessage(String text, int type);

    void resendMessage(MessageStruct message);

    void startLoading(String title, String msg);

    /** Ends a send started with startLoading; ok false tells the user it failed. */
    void stopLoading(boolean ok);

    /** Whether the conversation's contact can be written to. */
    boolean verifySig();

    void checkPendingFiles();

    void startUpload(FileInfo fileInfo);
}
