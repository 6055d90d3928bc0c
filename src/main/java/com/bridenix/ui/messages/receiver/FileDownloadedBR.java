package com.bridenix.ui.messages.receiver;

import android.content.Context;
import android.content.Intent;

import com.bridenix.ui.messages.model.imessage_transfer.ITransferMsg;

/**
 * Tells the open conversation that the file of a received file message was downloaded, so its row
 * is reloaded.
 */
public class FileDownloadedBR extends ConversationBR {

    public static final String FILE_DOWNLOAD_SUCCEEDED_ACTION = "file.download.succeeded.action";
    /** int: the id of the file message. */
    public static final String FILE_DOWNLOAD_MESSAGE_ID = "file.download.message.id";

    private final ITransferMsg listener;

    public FileDownloadedBR(ITransferMsg listener) {
        super(FILE_DOWNLOAD_SUCCEEDED_ACTION);
        this.listener = listener;
    }

    /** Tells the open conversation that the file of the file message messageId is downloaded. */
    public static void send(Context context, int messageId) {
        Intent intent = new Intent(FILE_DOWNLOAD_SUCCEEDED_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(FILE_DOWNLOAD_MESSAGE_ID, messageId);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (FILE_DOWNLOAD_SUCCEEDED_ACTION.equals(intent.getAction())) {
            listener.updateMsg(intent.getIntExtra(FILE_DOWNLOAD_MESSAGE_ID, -1), intent.getAction());
        }
    }
}
