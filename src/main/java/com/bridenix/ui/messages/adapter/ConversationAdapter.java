package com.bridenix.ui.messages.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridenix.R;
import com.bridenix.database.message.MessageStruct;
import com.bridenix.file_transfer.model.FileInfo;
import com.bridenix.file_transfer.model.FileSipMessageInfo;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.smessage.SMessageJNI;
import com.bridenix.ui.messages.model.imessage_transfer.ITransferMsg;
import com.bridenix.utils.Log;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a conversation, oldest first: our messages on the right with their delivery state
 * (a failed one offers to resend, a file the contact downloaded says so), the contact's on the
 * left. Bodies are stored encrypted and opened with the logged certificate for display.
 */
public class ConversationAdapter extends BaseAdapter {

    /** Decrypted text of the messages shown, by message id. */
    public static Map<Integer, String> hDecryptedMessages = new HashMap<>();

    private final Context context;
    private final List<MessageStruct> messages;
    private final ITransferMsg listener;

    public ConversationAdapter(Context context, List<MessageStruct> messages, ITransferMsg listener) {
        this.context = context;
        this.messages = messages;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public MessageStruct getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return messages.get(position).getId();
    }

    /**
     * @return true if a listed message had another status and now shows this one
     */
    public boolean updateMessageStatus(int msgId, int status) {
        for (MessageStruct message : messages) {
            if (message.getId() == msgId && message.getDeliveryStatus() != status) {
                message.setDeliveryStatus(status);
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.shellsafe_messages_details_list_item, parent, false);
        final MessageStruct message = getItem(position);
        boolean sent = message.getType() == MessageStruct.TYPE_SENT;

        ((LinearLayout) row).setGravity(sent ? Gravity.END : Gravity.START);
        row.findViewById(R.id.messageBubble).setBackgroundResource(
                sent ? R.drawable.shellsafe_message_bubble_sent : R.drawable.shellsafe_message_bubble_received);
        ((TextView) row.findViewById(R.id.messageTextView)).setText(getText(message));
        ((TextView) row.findViewById(R.id.messageDateTextView)).setText(
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(message.getDateCreated() * 1000L)));

        TextView statusView = (TextView) row.findViewById(R.id.messageStatusTextView);
        View resendButton = row.findViewById(R.id.messageResendButton);
        boolean failed = sent && (message.getDeliveryStatus() == MessageStruct.DELIVERY_STATUS_NOT_SENT
                || message.getDeliveryStatus() == MessageStruct.DELIVERY_STATUS_TIMEOUT);
        statusView.setVisibility(sent ? View.VISIBLE : View.GONE);
        statusView.setText(isFileDownloaded(message) ? context.getString(R.string.messageStatusDownloaded)
                : getStatusText(message.getDeliveryStatus()));
        resendButton.setVisibility(failed ? View.VISIBLE : View.GONE);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.verifySig()) {
                    listener.resendMessage(message);
                } else {
                    listener.showUIMsg(context.getString(R.string.MESSAGE_SEND_TO_INACTIVE_CONTACT_TITLE),
                            context.getString(R.string.MESSAGE_SEND_TO_INACTIVE_CONTACT_MESSAGE));
                }
            }
        });
        return row;
    }

    private String getStatusText(int deliveryStatus) {
        switch (deliveryStatus) {
            case MessageStruct.DELIVERY_STATUS_SENT:
                return context.getString(R.string.messageStatusDelivered);
            case MessageStruct.DELIVERY_STATUS_IN_PROGRESS:
                return context.getString(R.string.messageStatusSending);
            case MessageStruct.DELIVERY_STATUS_FILE_TRANSFER_FAILED:
                return context.getString(R.string.messageStatusFileFailed);
            default:
                return context.getString(R.string.messageStatusNotDelivered);
        }
    }

    /** A file message whose file was downloaded (for one we sent: by the contact). */
    private boolean isFileDownloaded(MessageStruct message) {
        if (message.getContentType() != MessageStruct.TYPE_FILE) {
            return false;
        }
        FileInfo fileInfo = ServiceProvider.getDatabaseProvider().getFileInfoDBHelper().selectFileBySipMsgId(message.getId());
        return fileInfo != null && fileInfo.isDownloaded();
    }

    /**
     * The text to show: the decrypted body, or for a file message its name and size; a file
     * message without a body is still being sent.
     */
    private String getText(MessageStruct message) {
        if (message.getMessage() == null) {
            return context.getString(R.string.messageFilePending);
        }
        String text = hDecryptedMessages.get(message.getId());
        if (text == null) {
            byte[] plain = SMessageJNI.decrypt(message.getMessage());
            if (plain == null) {
                return context.getString(R.string.messageCannotDecrypt);
            }
            text = new String(plain, StandardCharsets.UTF_8);
            hDecryptedMessages.put(message.getId(), text);
        }
        if (message.getContentType() == MessageStruct.TYPE_FILE) {
            try {
                JSONObject json = new JSONObject(text);
                return context.getString(R.string.messageFile, json.getString(FileSipMessageInfo.FILE_NAME_KEY),
                        json.optLong(FileSipMessageInfo.FILE_SIZE_KEY));
            } catch (Exception e) {
                Log.e(getClass().getName(), "File message " + message.getId() + " has no file info");
            }
        }
        return text;
    }
}
