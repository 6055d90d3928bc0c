package com.bridenix.ui.messages.receiver;

import android.content.Context;
import android.content.Intent;

import com.bridenix.R;
import com.bridenix.ui.messages.model.imessage_transfer.ITransferMsg;

/**
 * Takes the result of ISipFileService.encryptFile for the open conversation. On success the file
 * message is stored (its body still empty), so the list is reloaded and its upload started; on
 * failure the user is told.
 */
public class FileEncryptionBR extends ConversationBR {

    public static final String FILE_ENCRYPTION_ACTION = "file.encryption.action";
    /** boolean: whether the file was encrypted and its message stored. */
    public static final String FILE_ENCRYPTION_SUCCEEDED = "file.encryption.succeeded";

    private final ITransferMsg listener;

    public FileEncryptionBR(ITransferMsg listener) {
        super(FILE_ENCRYPTION_ACTION);
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!FILE_ENCRYPTION_ACTION.equals(intent.getAction())) {
            return;
        }
        if (intent.getBooleanExtra(FILE_ENCRYPTION_SUCCEEDED, false)) {
            listener.stopLoading(true);
            listener.checkPendingFiles();
        } else {
            listener.showUIMsg(context.getString(R.string.cannot_send_file_msg), context.getString(R.string.try_again_later_msg));
        }
    }
}
