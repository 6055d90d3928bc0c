/*
 * Shows one chat conversation with a contact as a list of messages, and lets the user type and
 * send text, resend a failed message, and pick a file to encrypt and send. After each refresh the
 * list holds the newest MESSAGES_PER_SCREEN_LIMIT messages, and scrolling to the top prepends
 * older pages using the offset field. onResume registers broadcast receivers and presence and
 * connectivity listeners, restores any saved draft, reloads the conversation summary from the
 * database and starts uploads of pending sent files. onPause saves the draft and undoes those
 * registrations. Incoming messages, delivery updates, finished sends and notification checks can
 * reload the summary and call refresh, which also marks the contact's messages read.
 */
package com.bridenix.ui.messages.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.bridenix.R;
import com.bridenix.api.ISipService;
import com.bridenix.buddies.BuddyPresenceEngine;
import com.bridenix.buddies.IBuddyStateChangedListener;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.database.message.MessageStruct;
import com.bridenix.database.message.MessagesSummaryStruct;
import com.bridenix.file_transfer.engine.FileUploadEngine;
import com.bridenix.file_transfer.listener.FileUploadListener;
import com.bridenix.file_transfer.model.FileInfo;
import com.bridenix.service.SipNotifications;
import com.bridenix.serviceProvider.IServiceConnectivityChangedListener;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.ssession.SSession;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.KeyboardEventListener;
import com.bridenix.ui.KeyboardEventListenerLayout;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.broadcastReceivers.ContactVisibilityBR;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.ui.messages.adapter.ConversationAdapter;
import com.bridenix.ui.messages.model.imessage_transfer.ITransferMsg;
import com.bridenix.ui.messages.receiver.FileDownloadedBR;
import com.bridenix.ui.messages.receiver.FileEncryptionBR;
import com.bridenix.ui.messages.receiver.MessageCreationBR;
import com.bridenix.ui.messages.receiver.MsgDeliveryBR;
import com.bridenix.ui.messages.util.IOUtils;
import com.bridenix.ui.presence.ContactPresenceViewHandler;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;
import com.bridenix.utils.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ConversationFragment extends ListFragment implements
        ITransferMsg, IBuddyStateChangedListener, IServiceConnectivityChangedListener, KeyboardEventListener, FileUploadListener {

    //constants
    public final static String CONVERSATION_BUNDLE_KEY = "CONVERSATION_BUNDLE_KEY";
    /**
     * Page size shared by refresh and the scroll listener: refresh loads this many newest
     * messages, and each scroll to the top prepends up to this many older ones.
     */
    public static final int MESSAGES_PER_SCREEN_LIMIT = 10;

    /**
     * Request code passed to the file picker; onActivityResult only treats a result carrying this
     * code as an attachment.
     */
    public static final int ATTACH_FILE_REQ_CODE = 3129;
    /**
     * Static, so it is shared by every instance: ids of sent file messages whose upload has been
     * started and has not yet reported success or failure. It is cleared in onCreate and onDetach,
     * and it keeps checkPendingFiles from starting the same upload twice.
     */
    private static Set<Integer> pendingMessagesFilesIds = new HashSet<Integer>();

    //static variables
    public static boolean active = false;
    /**
     * Set in onCreate and reset to null in onDetach; active is true only between onResume and
     * onPause, so other code can tell whether this screen is showing.
     */
    public static ConversationFragment thisFragment = null;

    //layout components
    private TextView contactNameTextView;
    private ImageView contactPresenceImageView;
    private ImageButton attachFileButton;

    private EditText messageText;
    private ImageButton sendButton;

    private View rootView;

    /**
     * Backing list handed to the adapter. It is changed in place by refresh, loadMoreMessages and
     * updateMessageInList, each followed by notifyDataSetChanged, so the adapter never needs a new
     * list.
     */
    private List<MessageStruct> messages = null;
    private ConversationAdapter mAdapter = null;
    /**
     * Summary of the conversation, first read from the fragment arguments. It is replaced from the
     * database whenever counts or availability may have changed, because refresh and the send
     * checks read its message count, contact id and availability.
     */
    private MessagesSummaryStruct conversation;

    //other variables
    private ContactVisibilityBR contactVisibilityBR;
    private MessageCreationBR messageCreationBR;
    private MsgDeliveryBR messageDeliveryBR = null;
    private FileEncryptionBR fileEncryptionBR;
    private FileDownloadedBR fileDownloadedBR;

    //variables for loading more messages
    private int offset = 0;

    /**
     * It is called when attach file button is pressed
     */
    private View.OnClickListener attachFileListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The EXTRA_MIME_TYPES array lets the picker offer these content families together;
            // the picked item comes back through onActivityResult under ATTACH_FILE_REQ_CODE.
            String[] mimeTypes = {"application/*", "text/*", "image/*", "audio/*", "video/*"};

            Intent intentOpenFile = new Intent();
            intentOpenFile.setAction(Intent.ACTION_GET_CONTENT);
            intentOpenFile.addCategory(Intent.CATEGORY_OPENABLE);
            intentOpenFile.setType("application/*, text/*, image/*, audio/*, video/*");
            intentOpenFile.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

            startActivityForResult(intentOpenFile, ATTACH_FILE_REQ_CODE);
        }
    };

    /**
     * Listener method for sending message button
     */
    private View.OnClickListener sendMessageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An empty text only shows a toast and returns; sendMessage itself does not check for
            // empty input.
            String messageToSend = messageText.getText().toString();

            if (StringUtil.isEmpty(messageToSend)) {
                Toast.makeText(getActivity(), R.string.TOAST_NEW_MESSAGE_MESSAGE_EMPTY, Toast.LENGTH_LONG).show();
                return;
            }

            sendMessage(messageToSend, MessageStruct.TYPE_TEXT);
        }
    };

    /**
     * Listener method for message text box
     */
    private TextWatcher messageTextListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Shows a short toast on every change while the text is longer than 512 characters;
            // the text itself is left as typed.
            if (messageText.getText().toString().length() > 512) {
                Toast.makeText(getActivity(), R.string.TextSizeLimit, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Loads older messages when the list is scrolled to the top
     */
    private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // An offset of 0 means the oldest message is already in the list, including when the
            // whole conversation fits in one page, so there is nothing older to load.
            if(offset == 0)
                return;

            // More is loaded only when the first row is visible and the conversation has more
            // messages than a single page.
            boolean loadMore = (firstVisibleItem == 0) && (MESSAGES_PER_SCREEN_LIMIT < conversation.getAllMessagesCount());

            try {

                if (loadMore) {
                    // Worked example with 25 messages: refresh sets offset to 15. The first scroll
                    // to the top gives offset 5 and position 15 - 5 + 1 = 11, and messages 5 to 14
                    // are prepended. The next one gives offset -5 and position 5 - 0 + 1 = 6, so
                    // only 10 + (-5) = 5 messages from index 0 are loaded and offset becomes 0.
                    int position = offset;

                    //update offset
                    offset -= MESSAGES_PER_SCREEN_LIMIT;

                    //update position
                    position = position - ((offset > 0) ? offset : 0) + 1;

                    // Transcript mode is turned off while older rows are prepended, so the list
                    // does not jump to the bottom; setSelection then keeps the user near the rows
                    // they were reading.
                    getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

                    if(offset < 0) {
                        loadMoreMessages(0, (MESSAGES_PER_SCREEN_LIMIT + offset));
                        offset = 0;
                    } else {
                        loadMoreMessages(offset, MESSAGES_PER_SCREEN_LIMIT);
                    }

                    getListView().setSelection(position);
                } else {
                    // When not loading, the list goes back to following new rows at the bottom.
                    getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }

            } catch (Exception e) {
                //nothing to do
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static reference and both static caches are reset on every creation, so nothing left
        // from an earlier conversation carries into this one.
        thisFragment = this;

        clearMessageCache();
        clearPendingMessages();
        // Receivers are only built here; registration waits for onResume and they are unregistered
        // in onPause.
        initBR();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.shellsafe_messages_details, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments must hold a MessagesSummaryStruct under CONVERSATION_BUNDLE_KEY; onResume
        // immediately replaces it with a fresh copy from the database.
        conversation = (MessagesSummaryStruct) getArguments().getSerializable(CONVERSATION_BUNDLE_KEY);

        messages = new LinkedList<>();
        mAdapter = new ConversationAdapter(getActivity(), messages, this);
        setListAdapter(mAdapter);

        contactNameTextView = (TextView) rootView.findViewById(R.id.contact_uri_text_view);
        contactPresenceImageView = (ImageView) rootView.findViewById(R.id.contact_presence_image_view);

        attachFileButton = (ImageButton) rootView.findViewById(R.id.attach_file_button);

        messageText = (EditText) rootView.findViewById(R.id.messagesDetailsWriteMessageEditText);
        sendButton = (ImageButton) rootView.findViewById(R.id.messagesDetailsSendMessageButton);

        // The root layout reports keyboard show and hide back to this fragment, so OnKeyboardShow
        // can scroll to the last message.
        KeyboardEventListenerLayout layout = (KeyboardEventListenerLayout) getView().findViewById(R.id.messagesDetailsMainLayout);
        layout.setKeyboardEventListener(this);

        ((TextView) this.rootView.findViewById(R.id.contact_uri_text_view)).setTextSize(20);
        ((TextView) this.rootView.findViewById(R.id.contact_uri_text_view)).setTypeface(Typeface.DEFAULT_BOLD);

        contactNameTextView.setText(conversation.getContactName());
        // An unavailable contact gets a fixed unavailable icon; only an available contact's
        // presence view is filled in by ContactPresenceViewHandler.
        if (conversation.getContactAvailability() != ContactStruct.CONTACT_AVAILABLE) {
            contactPresenceImageView.setImageResource(R.drawable.shellsafe_user_unavailable);
        } else {
            ContactPresenceViewHandler.updateContactPresence(getActivity(), this.rootView, conversation.getContactUri());
        }

        //hide the attach file button
        attachFileButton.setVisibility(View.GONE);

        // The listener is still attached, so the picker flow works as soon as the button is made
        // visible again.
        attachFileButton.setOnClickListener(attachFileListener);
        messageText.addTextChangedListener(messageTextListener);
        sendButton.setOnClickListener(sendMessageListener);
        getListView().setOnScrollListener(listScrollListener);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(getClass().getName(), "onResume: Method was invoked!");

        ServiceProvider.getService();

        active = true;

        // register contact visibility BroadcastReceiver
        contactVisibilityBR.registerBR();

        messageCreationBR.registerBR(getActivity());

        // message delivery status br
        messageDeliveryBR.registerBR(getActivity());

        fileEncryptionBR.registerBR(getActivity());

        fileDownloadedBR.registerBR(getActivity());

        // Each listener and receiver added here is removed again in onPause, so none of them
        // outlives the visible screen.
        BuddyPresenceEngine.getInstance(getActivity()).addBuddyStateChangedListener(this);

        ServiceProvider.addServiceConnectionListener(this);
        //check if there is a pending message
        String pendingMessage = MessagesFragment.getPendingMessageForBuddyUri(conversation.getContactUri());
        // Restores an unsent draft that onPause saved for this contact URI, or clears the field
        // when there is none.
        messageText.setText(pendingMessage == null ? "" : pendingMessage);


        try {
            // Marks this contact in the messaging service while the conversation is open; onPause
            // clears it again with -1 and null. A missing service or any failure is only printed,
            // so the screen still opens.
            ServiceProvider.getService().getMessagingService().setIgnoredUserForMessagesLifetimeCheck(conversation.getContactId(), conversation.getContactUri());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // refresh conversation name, available state status, conversation's messages
        conversation = ServiceProvider.getDatabaseProvider().getMessagesSummaryDBHelper().selectSummarizedMessagesForContactId(conversation.getContactId());
        // refresh must run before checkPendingFiles, because that method only scans the messages
        // already loaded into the list.
        refresh();

        checkPendingFiles();
    }

    @Override
    public void onPause() {
        active = false;

        try {
            ServiceProvider.getService().getMessagingService().setIgnoredUserForMessagesLifetimeCheck(-1, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A non-empty draft is stored under the contact URI for onResume to restore; an empty
        // field removes any draft stored earlier.
        String messageTextTxt = messageText.getText().toString();
        if (!messageTextTxt.equals("")) {
            MessagesFragment.setPendingMessageForBuddyUri(conversation.getContactUri(), messageTextTxt);

        } else {
            MessagesFragment.removeMessageForBuddyUri(conversation.getContactUri());
        }

        contactVisibilityBR.unregisterBR();
        messageDeliveryBR.unregisterBR(getActivity());
        messageCreationBR.unregisterBR(getActivity());
        fileEncryptionBR.unregisterBR(getActivity());

        fileDownloadedBR.unregisterBR(getActivity());

        BuddyPresenceEngine.getInstance(getActivity()).removeBuddyStateChangedListener(this);
        ServiceProvider.removeServiceConnectionListener(this);
        // Upload listeners are added by startUpload through FileUploadEngine, so removing this
        // fragment here ends its upload callbacks while paused.
        FileUploadEngine.getInstance().removeListener(this);

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ATTACH_FILE_REQ_CODE: {
                // A cancelled or failed pick is ignored; a null Intent is checked again in
                // onFileAttachResult.
                if (resultCode == Activity.RESULT_OK) {
                    onFileAttachResult(data);
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onDetach() {
        // Clears the static decrypted-message cache and upload ids, and drops the static
        // reference, so nothing from this conversation stays in memory for the next one.
        clearMessageCache();
        clearPendingMessages();

        thisFragment = null;
        active = false;

        // Dismisses any progress dialog still showing from a send or an encryption, so it does not
        // outlive the fragment.
        AlertDialogFactory.dismissProgressDialog();

        super.onDetach();
    }

    /**
     * Refreshes the conversation when a message from this contact is received
     **/
    @Override
    public void messageReceived(String messageSender) {
        // The sender is sanitized and compared with the contact URI ignoring case; messages from
        // any other contact, or a null sender, leave the screen untouched.
        if (messageSender == null
                || !conversation
                .getContactUri()
                .equalsIgnoreCase(
                        Sanitizer.sanitizeUri(messageSender))) {
            return;
        }

        conversation = ServiceProvider.getDatabaseProvider().getMessagesSummaryDBHelper().selectSummarizedMessagesForContactId(conversation.getContactId());
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        refresh();

        // After showing the new message, pending message notifications are cancelled, since the
        // user is already looking at the conversation.
        SipNotifications notifications = new SipNotifications(getActivity(), ServiceProvider.getDatabaseProvider(), false);
        notifications.cancelMessages();

    }

    @Override
    public void messageDeliveryStatusReceived(int msgId, int status) {
        Log.d(getClass().getName(), "messageDeliveryStatusReceived: msgId = " + msgId + "; status = " + status);
        // A -1 id or status, or no adapter yet, is ignored. The list is only reloaded when the
        // adapter reports that one of its rows changed status.
        if (msgId == -1 || status == -1 || mAdapter == null) {
            return;
        }

        boolean update = mAdapter.updateMessageStatus(msgId, status);

        if (update) {
            //update delivery status model
            conversation = ServiceProvider.getDatabaseProvider().getMessagesSummaryDBHelper().selectSummarizedMessagesForContactId(conversation.getContactId());
            getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            refresh();
        }
    }

    @Override
    public void buddyStateChanged(String buddyUri, boolean status) {
        Log.e(getClass().getName(), "buddyChangedStatus: buddyUri=" + buddyUri + "; status=" + status);
        // The special all-buddies name, or this contact's sanitized URI compared ignoring case,
        // updates the icon. The availability is read from the stored summary, which is not
        // reloaded here.
        if (buddyUri.equalsIgnoreCase(
                "COM.BRIDENIX.BUDDIES.ALL.STATE.CHANGED")
                || conversation.getContactUri().equalsIgnoreCase(
                Sanitizer.sanitizeUri(buddyUri))) {
            if (conversation.getContactAvailability() != ContactStruct.CONTACT_AVAILABLE) {
                //offline contact
                contactPresenceImageView
                        .setImageResource(R.drawable.shellsafe_user_unavailable);
            } else {
                //contact available
                ContactPresenceViewHandler
                        .updateContactPresence(getActivity(), this.rootView,
                                conversation.getContactUri(), status);
            }
        }
    }

    @Override
    public void onServiceConnectionChanged(boolean status) {
        // checkNotification may reload this conversation or pop back to the previous screen. After
        // that, the ignored contact is set again on the messaging service reached through
        // ServiceProvider after the connection change.
        checkNotification();

        try {
            ServiceProvider.getService().getMessagingService().setIgnoredUserForMessagesLifetimeCheck(conversation.getContactId(), conversation.getContactUri());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initBR() {
        // This fragment is passed twice, once in each of the two roles the receiver's constructor
        // takes.
        messageDeliveryBR = new MsgDeliveryBR(this, this);
        messageCreationBR = new MessageCreationBR(this);

        contactVisibilityBR = new ContactVisibilityBR(getActivity()) {

            @Override
            public void updateContactsVisibility() {
                // Leaves the screen by popping the back stack when this contact no longer exists
                // in the contacts database or is hidden; a missing conversation or URI means
                // nothing can be checked yet.
                if (conversation == null) {
                    return;
                }
                String buddyUri = conversation.getContactUri();
                if (StringUtil.isEmpty(buddyUri)) {
                    return;
                }
                try {
                    ContactStruct contactStruct = ServiceProvider.getDatabaseProvider().getContactsDBHelper()
                            .getContactWithUri(buddyUri);
                    if (contactStruct == null || contactStruct.isHidden()) {
                        goBack();
                    }

                } catch (Exception e) {
                    Log.d(ConversationFragment.class.getName(), "updateContactsVisibility Exception:" + e.getMessage());
                }
            }
        };

        fileEncryptionBR = new FileEncryptionBR(this);

        fileDownloadedBR = new FileDownloadedBR(this);
    }

    private void onFileAttachResult(Intent data) {
        if (data == null) {
            return;
        }

        // The picked content is first copied to a file path, and every later step works on that
        // copy.
        final String filePath = IOUtils.createCopyFile(getActivity(), data.getData());
        String fileName = IOUtils.getFileName(getActivity(), data.getData());
        String fileSize = IOUtils.getFormattedFileSize(filePath);

        Log.d(getClass().getName(), "onFileAttachResult: Temp filePath = " + filePath);

        // A missing path or name stops the flow with an error dialog before any size check.
        if (StringUtil.areEmpty(filePath, fileName)) {
            showUIMsg(getString(R.string.cannot_send_file_msg), getString(R.string.try_again_later_msg));
            return;
        }
        long size = IOUtils.getFileSize(filePath);
        // The limit is strict, so a file of exactly 31457280 bytes is still accepted. A larger
        // file is rejected and its copy is deleted.
        if (size > 31457280L) { // more than 30MB
            showUIMsg(getString(R.string.file_size_exceeded_msg),
                    getString(R.string.max_file_info_msg));

            IOUtils.deleteFile(filePath);
            return;
        }

        // Encryption starts only after the user confirms the dialog showing name and size. Cancel
        // does nothing more, and the copied file stays where it is.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startLoading(getString(R.string.encrypt_file), getString(R.string.PLEASE_WAIT));
                encryptFile(filePath);
            }
        };

        new AlertDialog.Builder(getActivity()).setTitle(R.string.send_file_msg)
                .setMessage(String.format("%s (%s)", fileName, fileSize))
                .setPositiveButton(R.string.ok_msg, listener)
                .setNegativeButton(R.string.cancel_msg, null).show();
    }

    private void encryptFile(String filePath) {

        try {

            // The file is encrypted for a single recipient, the conversation contact, and the
            // output name is built from the copy's name and the serial id taken from the contact
            // URI.
            String[] recipients = new String[]{conversation.getContactUri()};
            String fileName = IOUtils.getEncryptedFileName(new File(filePath).getName(),
                                                            Sanitizer.getSerialIdFromUri(conversation.getContactUri()));

            ISipService service = ServiceProvider.getService();

            // When there is no service or file service, the error dialog is shown; showUIMsg also
            // dismisses the progress dialog opened before this call.
            if (service == null || service.getFileService() == null) {
                showUIMsg(getString(R.string.cannot_send_file_msg), getString(R.string.try_again_later_msg));
                return;
            }

            service.getFileService()
                    .encryptFile(filePath, recipients, fileName, true);

        } catch (Exception e) {
            Log.d(ConversationFragment.class.getName(), "onFileAttachResult Exception for " + filePath, e);
            showUIMsg(getString(R.string.cannot_send_file_msg), getString(R.string.try_again_later_msg));
        }

    }

    /**
     * Displays a message with a title
     *
     * @param title
     *            the title of the message which will be shown to user
     * @param message
     *            the message that will be shown to user
     */
    @Override
    public void showUIMsg(String title, String message) {
        // Dismissing first closes any progress dialog from startLoading, so an error shown during
        // a send or encryption is not left behind an active spinner.
        AlertDialogFactory.dismissProgressDialog();
        new AlertDialog.Builder(getActivity()).setTitle(title)
                .setMessage(message).setCancelable(true).show();
    }

    /**
     * Reloads a message in the list after its file was downloaded
     *
     * @param messageId
     *            the id of the message
     * @param action
     *            the action that was received for the message
     */
    @Override
    public void updateMsg(int messageId, String action) {
        Log.d(getClass().getName(), "updateMsg: messageId=" + messageId + "; action=" + action);

        // Only a finished download reloads the row, so its message is read again from the
        // database; every other action is ignored.
        switch (action) {
            case "file.download.succeeded.action":
                updateMessageInList(messageId);
                break;
            default:
                break;
        }

    }

    /**
     * Method used to send the message which the user wants to send
     *
     * @param messageText
     *            the message which the user wants to send
     * @param type
     *            the type of the message
     */
    @Override
    public void sendMessage(String messageText, int type) {
        Log.e(getClass().getName(), "sendMessage: Type " + type);

        // verify if the user is authenticated on the SSession

        boolean askForPin = true;

        // askForPin stays true when there is no session or the login check throws. In those cases
        // the user is asked for the PIN and nothing is sent, and the typed text is kept.
        SSession session = SSession.getInstance(null);
        if (session != null) {
            try {
                askForPin = !session.isSessionLogged();
            } catch (Exception e) {
                askForPin = true;
            }
        }

        if (askForPin) {
            Log.e(getClass().getName(), "sendMessage: Ask for pin in order to authenticate");
            SSession.askForPinForAuthentication(getActivity(), null);
            return;
        }

        // Sending to an unavailable contact clears the typed text and shows an error dialog
        // instead of creating a message.
        if (conversation.getContactAvailability() != ContactStruct.CONTACT_AVAILABLE) {
            //user is not enable for receiving messages
            Log.e(getClass().getName(), "sendMessage: Message cannot be send");
            this.messageText.setText("");
            AlertDialogFactory.showErrorDialog(getActivity(),getResources().getString(R.string.MESSAGE_SEND_TO_INACTIVE_CONTACT_TITLE), getResources().getString(R.string.MESSAGE_SEND_TO_INACTIVE_CONTACT_MESSAGE), null);
            return;
        }

        // The progress dialog stays up until stopLoading is called. A failure to create the
        // message calls stopLoading(false), which shows the not-sent toast.
        startLoading(null, null);

        try {
            Log.e(getClass().getName(), "sendMessage: Sending message");
            ServiceProvider.getService().getMessagingService().createMessage(messageText, type, conversation.getContactId());
        } catch (Exception e) {
            Log.e(getClass().getName(), "sendMessage: Encountered Exception: " + e.toString());
            stopLoading(false);
        }
    }

    @Override
    public void resendMessage(MessageStruct message) {
        // failed stays true when no stored encryption exists for the message id or when anything
        // throws, and either case ends in the not-sent toast.
        boolean failed = true;

        try {
            // Resend failed message
            byte[] encryption = ServiceProvider.getDatabaseProvider().getMessagesSendEncryptionDBHelper()
                    .getMessageEncryption(message.getId());
            if (encryption != null) {
                ServiceProvider.getService().getMessagingService().addMessageToRTQueue(
                        encryption,
                        message.getContentType(),
                        message.getId(),
                        message.getDateCreated(),
                        conversation.getContactUri(),
                        0L);
                failed = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (failed) {
            Toast.makeText(getActivity(), R.string.TOAST_NEW_MESSAGE_MESSAGE_NOT_SENT, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void startLoading(String title, String message) {
        // Null or empty title and message become empty strings before the dialog is shown.
        AlertDialogFactory.showProgressDialog(getActivity(), StringUtil.isEmpty(title) ? "" : title,
                StringUtil.isEmpty(message) ? "" : message);
    }

    @Override
    public void stopLoading(boolean ok) {
        AlertDialogFactory.dismissProgressDialog();
        // On failure only the toast is shown; the typed text is kept and the list is not reloaded.
        if (!ok) {
            Toast.makeText(getActivity(), R.string.TOAST_NEW_MESSAGE_MESSAGE_NOT_SENT, Toast.LENGTH_LONG).show();
            return;
        }

        // On success the summary is reloaded so that refresh sees the new message count, then the
        // input is cleared and the list jumps to the bottom.
        conversation = ServiceProvider.getDatabaseProvider().getMessagesSummaryDBHelper().selectSummarizedMessagesForContactId(conversation.getContactId());

        messageText.setText("");
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        refresh();
    }

    @Override
    public boolean verifySig() {
        // Returns true only when the stored summary marks the contact as available.
        return conversation.getContactAvailability() == ContactStruct.CONTACT_AVAILABLE;
    }

    private void clearMessageCache() {
        // The static map on ConversationAdapter is emptied and then replaced by a new one, so any
        // map reference held elsewhere stops being the one in use.
        ConversationAdapter.hDecryptedMessages.clear();
        ConversationAdapter.hDecryptedMessages = new HashMap<>();
    }

    private void clearPendingMessages() {
        // The set is static, so it is emptied rather than replaced whenever it already exists.
        if (pendingMessagesFilesIds != null) {
            pendingMessagesFilesIds.clear();
        } else {
            pendingMessagesFilesIds = new HashSet<>();
        }
    }

    private void goBack() {
        try {
            // Navigation failures, such as a missing controller, are only logged.
            FragmentNavigationController.currentNavigationController.popBackStack();
        } catch (Exception e){
            Log.e(getClass().getName(), "goBack Exception: " + e.getMessage());
        }
    }


    private void checkNotification(){
         // A notification tap stores its contact URI in MessagesFragment. For this contact the
         // list is reloaded and the URI cleared; for another contact the fragment pops back and
         // leaves the URI set.
         if (MessagesFragment.buddyUriFromNotification != null) {
            if (MessagesFragment.buddyUriFromNotification.
                    equalsIgnoreCase(conversation.getContactUri())) {
                conversation = ServiceProvider.getDatabaseProvider().
                        getMessagesSummaryDBHelper()
                        .selectSummarizedMessagesForContactId(conversation
                                .getContactId());
                getListView()
                        .setTranscriptMode(
                                ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                refresh();
                MessagesFragment.buddyUriFromNotification = null;
            } else {
                // there is a new chat message
                goBack();
            }
        }
    }

    private void updateMessageInList(int messageId) {
        // The message is read again from the database and replaces the first row with the same id;
        // when no row matches, the list and adapter are left unchanged.
        MessageStruct newMessage = ServiceProvider.getDatabaseProvider().getMessagesDBHelper()
                .selectMessageWithId(messageId);
        boolean messageFound = false;
        for (int i = 0; i < messages.size() && !messageFound; i++) {
            if (messages.get(i).getId() == messageId) {
                messages.set(i, newMessage);
                messageFound = true;
            }
        }

        if (messageFound) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void OnKeyboardShow() {
        int listPosition = 0;
        // Selects the last row when the list has at least two items, so the newest message stays
        // visible above the keyboard.
        if(getAdapter() != null) {
            listPosition = getAdapter().getCount() - 1;
        }

        if (listPosition > 0){
            setSelection(listPosition);
        }
    }

    public void loadMoreMessages(int offset, int limit){
        // Fetches limit messages starting at offset for this contact and inserts them at the head
        // of the list, ahead of the rows already shown.
        List<MessageStruct> newMessages = ServiceProvider.getDatabaseProvider().
                getMessagesDBHelper()
                .getMessagesListWithPartnerId(conversation.getContactId(),
                        offset, limit);

        messages.addAll(0, newMessages);
        mAdapter.notifyDataSetChanged();
    }

    public void messagesRead(int conversationPartnerId) {
        //update the status of messages from DB
        ServiceProvider.getDatabaseProvider().getMessagesDBHelper().updateMessageReadStatus(true, conversationPartnerId);
        // Updates the messages badge on the tab bar through the static home activity after the
        // database update.
        ShellsafeHomeActivity.thisActivity.mTabBar.updateMessagesBadge();
    }

    private void refresh(){
        // Does nothing until the database provider and the conversation summary are both
        // available.
        if(ServiceProvider.getDatabaseProvider() == null || conversation == null) {
            return;
        }

        // Worked example: 25 messages give offset 15, so rows 15 to 24 are loaded; 6 messages give
        // -4, which is clamped to 0. This also resets the paging that the scroll listener relies
        // on.
        offset = conversation.getAllMessagesCount() - MESSAGES_PER_SCREEN_LIMIT;
        offset = offset < 0 ? 0 : offset;

        List<MessageStruct> newMessages = ServiceProvider.getDatabaseProvider().
                getMessagesDBHelper()
                .getMessagesListWithPartnerId(conversation.getContactId(),
                        offset, MESSAGES_PER_SCREEN_LIMIT);

        Log.d(getClass().getName(), "refresh: Retrieve all messages from DB");

        // The list is replaced as a whole, so any older pages loaded by scrolling are dropped.
        messages.clear();
        messages.addAll(newMessages);
        mAdapter.notifyDataSetChanged();

        Log.d(getClass().getName(), "refresh: Mark all read messages");
        // Opening or refreshing the conversation marks all of this contact's messages as read.
        messagesRead(conversation.getContactId());
    }

    public ConversationAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void checkPendingFiles() {
        // Only rows already in the list are checked, so refresh has to run first.
        if (messages == null || messages.isEmpty()) {
            return;
        }

        for(MessageStruct msgStruct : messages) {
            //pending files have a sipMsgId and null body(message)

            if (pendingMessagesFilesIds.contains(msgStruct.getId())) {
                continue;
            }

            // A sent file message with no body whose transfer has not been marked failed is taken
            // as waiting for upload. Its id is added to the set before the upload starts, and the
            // file record is found by using the message id as the SIP message id.
            if(msgStruct.getMessage() == null &&
                msgStruct.getContentType() == MessageStruct.TYPE_FILE
                && msgStruct.getType() == MessageStruct.TYPE_SENT
                && msgStruct.getDeliveryStatus() != MessageStruct.DELIVERY_STATUS_FILE_TRANSFER_FAILED) {
                pendingMessagesFilesIds.add(msgStruct.getId());
                startUpload(ServiceProvider.getDatabaseProvider().getFileInfoDBHelper().selectFileBySipMsgId(msgStruct.getId()));
            }
        }
    }

    @Override
    public void startUpload(FileInfo fileInfo) {
        // No file record for the message means no upload; the id nevertheless stays in the pending
        // set until it is cleared.
        if (fileInfo == null) {
            return;
        }

        FileUploadEngine.getInstance().startUpload(this, fileInfo);
    }

    @Override
    public void onFileUploadSuccess(FileInfo fileInfo, String url) {
        Log.d(getClass().getName(), "onFileUploadSuccess: fileInfo=" + fileInfo);
        // The SIP message id matches the message id stored in the pending set, so removing it lets
        // a later checkPendingFiles scan look at the message again after its row is reloaded.
        pendingMessagesFilesIds.remove(fileInfo.getSipMsgId());
        updateMessageInList(fileInfo.getSipMsgId());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFileUploadFailure(FileInfo fileInfo, int status) {
        Log.d(getClass().getName(), "onFileUploadFailure: fileInfo=" + fileInfo + "; status=" + status);
        // On failure the id also leaves the set and the row is reloaded from the database.
        pendingMessagesFilesIds.remove(fileInfo.getSipMsgId());
        updateMessageInList(fileInfo.getSipMsgId());
    }

    @Override
    public void onFileUploadProgress(FileInfo fileInfo, int status) {
        Log.d(getClass().getName(), "onFileUploadProgress: fileInfo=" + fileInfo + "; status=" + status);
        //nothing to do here
    }

    @Override
    public void OnKeyboardHide() {
    }
}
