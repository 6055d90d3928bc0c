package com.bridenix.ui.messages.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.bridenix.ui.messages.model.imessage_transfer.ITransferMsg;
import com.bridenix.utils.Log;

/**
 * Tells the open conversation that the file of a received file message was downloaded, so its row
 * is reloaded.
 */
public class FileDownloadedBR extends BroadcastReceiver {

    public static final String FILE_DOWNLOAD_SUCCEEDED_ACTION = "file.download.succeeded.action";
    /** int: the id of the file message. */
    public static final String FILE_DOWNLOAD_MESSAGE_ID = "file.download.message.id";

    private final ITransferMsg listener;

    public FileDownloadedBR(ITransferMsg listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (FILE_DOWNLOAD_SUCCEEDED_ACTION.equals(intent.getAction())) {
            listener.updateMsg(intent.getIntExtra(FILE_DOWNLOAD_MESSAGE_ID, -1), intent.getAction());
        }
    }

    public void registerBR(Context context) {
        IntentFilter filter = new IntentFilter(FILE_DOWNLOAD_SUCCEEDED_ACTION);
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
