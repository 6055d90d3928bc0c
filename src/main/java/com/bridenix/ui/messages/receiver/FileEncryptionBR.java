package com.bridenix.ui.messages.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.bridenix.R;
import com.bridenix.ui.messages.model.imessage_transfer.ITransferMsg;
import com.bridenix.utils.Log;

/**
 * Takes the result of ISipFileService.encryptFile for the open conversation. On success the file
 * message is stored (its body still empty), so the list is reloaded and its upload started; on
 * failure the user is told.
 */
public class FileEncryptionBR extends BroadcastReceiver {

    public static final String FILE_ENCRYPTION_ACTION = "file.encryption.action";
    /** boolean: whether the file was encrypted and its message stored. */
    public static final String FILE_ENCRYPTION_SUCCEEDED = "file.encryption.succeeded";

    private final ITransferMsg listener;

    public FileEncryptionBR(ITransferMsg listener) {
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

    public void registerBR(Context context) {
        IntentFilter filter = new IntentFilter(FILE_ENCRYPTION_ACTION);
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
