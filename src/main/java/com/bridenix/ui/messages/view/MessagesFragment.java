/*
 * Shows the user's message conversations as a list and keeps that list current. onResume registers
 * two in-app broadcast receivers and a service-connection listener. The lifetime callback, the
 * message receiver and the connection callback each call refresh, which reloads the rows and the
 * tab badge. The fragment also opens a conversation that another screen or a notification asked
 * for through the static fields, once the database is reachable. Drafts live in a static map, so
 * they outlast any one instance. onPause undoes exactly what onResume registers.
 */
package com.bridenix.ui.messages.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.bridenix.R;
import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.message.MessagesSummaryStruct;
import com.bridenix.service.impl.ISipMessagingServiceImpl;
import com.bridenix.serviceProvider.IServiceConnectivityChangedListener;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.smessage.ISMessageLifetimeUpdatedListener;
import com.bridenix.smessage.SMessagesLifetimeUpdatedBR;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.utils.Log;
import com.bridenix.utils.Receivers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Messages tab: one row per contact's conversation, most recently changed first, with its
 * number of messages and of unread ones. A row opens the conversation. The list follows incoming
 * messages and the messages the lifetime check deletes.
 */
public class MessagesFragment extends ListFragment implements ISMessageLifetimeUpdatedListener, IServiceConnectivityChangedListener {

    /** A conversation another screen asked to open (BuddyInfo's send-message button). */
    public static MessagesSummaryStruct conversationFromAgendaHotKey = null;
    /** The contact of a tapped message notification; the conversation clears it once shown. */
    public static String buddyUriFromNotification = null;

    /** Unsent drafts by contact uri. */
    private static final Map<String, String> pendingMessages = new HashMap<>();

    /**
     * The adapter and the click handler both index this list. refresh changes its contents in
     * place, so both keep reading the same object.
     */
    private final List<MessagesSummaryStruct> conversations = new ArrayList<>();
    /**
     * Stays null until onViewCreated runs, and refresh does nothing until then.
     */
    private ConversationsAdapter adapter;

    private final SMessagesLifetimeUpdatedBR lifetimeUpdatedBR = new SMessagesLifetimeUpdatedBR();
    /**
     * Any received-message broadcast reloads the whole list, not just the row of the sender.
     */
    private final BroadcastReceiver messageReceivedBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /**
     * Returns null when no draft was stored for that exact uri string.
     */
    public static String getPendingMessageForBuddyUri(String uri) {
        return pendingMessages.get(uri);
    }

    /**
     * The key is matched exactly, with case counting, and a new draft replaces the older one for
     * the same uri.
     */
    public static void setPendingMessageForBuddyUri(String uri, String text) {
        pendingMessages.put(uri, text);
    }

    public static void removeMessageForBuddyUri(String uri) {
        pendingMessages.remove(uri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shellsafe_messages, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ConversationsAdapter();
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifetimeUpdatedBR.addListener(this);
        register(lifetimeUpdatedBR, SMessagesLifetimeUpdatedBR.SMESSAGE_LIFETIME_UPDATED_BR);
        register(messageReceivedBR, ISipMessagingServiceImpl.MESSAGE_RECEIVED_ACTION);
        ServiceProvider.addServiceConnectionListener(this);
        // refresh runs first so that the notification lookup in openRequestedConversation searches
        // the freshly loaded list.
        refresh();
        openRequestedConversation();
    }

    @Override
    public void onPause() {
        ServiceProvider.removeServiceConnectionListener(this);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so these calls must stay paired with the register calls in onResume.
        requireActivity().unregisterReceiver(lifetimeUpdatedBR);
        requireActivity().unregisterReceiver(messageReceivedBR);
        lifetimeUpdatedBR.removeListener(this);
        super.onPause();
    }

    private void register(BroadcastReceiver receiver, String action) {
        Receivers.registerNotExported(requireActivity(), receiver, new IntentFilter(action));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // List positions map one to one onto conversations, because this list has no header rows.
        openConversation(conversations.get(position));
    }

    @Override
    public void onServiceConnectionChanged(boolean connected) {
        // While the database provider is null, both calls return early. A later connection change
        // then retries them.
        refresh();
        openRequestedConversation();
    }

    @Override
    public void OnMessagesLifetimeUpdated(int numberDeleted) {
        refresh();
        // The plural form is chosen by numberDeleted and the same number fills the text, for
        // example 1 picks the singular and 3 the plural.
        Toast.makeText(getActivity(), getResources().getQuantityString(R.plurals.messagesLifetimeDeleted, numberDeleted, numberDeleted),
                Toast.LENGTH_LONG).show();
    }

    private void refresh() {
        DatabaseProvider databaseProvider = ServiceProvider.getDatabaseProvider();
        // Before the view exists or the service is connected, the list keeps its previous rows.
        if (databaseProvider == null || adapter == null) {
            return;
        }
        conversations.clear();
        conversations.addAll(databaseProvider.getMessagesSummaryDBHelper().selectSummarizedMessages());
        adapter.notifyDataSetChanged();
        // The badge is updated in the same pass so the tab and the list agree. This step is
        // skipped when the home activity is not set.
        if (ShellsafeHomeActivity.thisActivity != null) {
            ShellsafeHomeActivity.thisActivity.mTabBar.updateMessagesBadge();
        }
    }

    /**
     * Opens the conversation another screen or a notification asked for, once the service is
     * there to read it.
     */
    private void openRequestedConversation() {
        if (ServiceProvider.getDatabaseProvider() == null) {
            return;
        }
        // A hot-key request wins over a notification. It is cleared before opening, so a later
        // resume does not open it again.
        if (conversationFromAgendaHotKey != null) {
            MessagesSummaryStruct conversation = conversationFromAgendaHotKey;
            conversationFromAgendaHotKey = null;
            openConversation(conversation);
            return;
        }
        // On a match the uri is left set for the conversation to clear. On no match it is cleared
        // after logging, so it is not retried on each resume. The match ignores case, so
        // "sips:ABC@h" finds "sips:abc@h".
        if (buddyUriFromNotification != null) {
            for (MessagesSummaryStruct conversation : conversations) {
                if (buddyUriFromNotification.equalsIgnoreCase(conversation.getContactUri())) {
                    openConversation(conversation);
                    return;
                }
            }
            Log.e(getClass().getName(), "No conversation for the notification's contact " + buddyUriFromNotification);
            buddyUriFromNotification = null;
        }
    }

    private void openConversation(MessagesSummaryStruct conversation) {
        Bundle args = new Bundle();
        // The whole summary travels serialized in the arguments, and replaceContent swaps the
        // shown screen for the conversation.
        args.putSerializable(ConversationFragment.CONVERSATION_BUNDLE_KEY, conversation);
        FragmentNavigationController.currentNavigationController.replaceContent(ConversationFragment.class, args);
    }

    private class ConversationsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public MessagesSummaryStruct getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return conversations.get(position).getContactId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row still holds another conversation's data, so every field below is set
            // again.
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.shellsafe_messages_list_item, parent, false);
            MessagesSummaryStruct conversation = getItem(position);
            ((TextView) row.findViewById(R.id.messagesListItemContactName)).setText(conversation.getContactName());
            ((TextView) row.findViewById(R.id.messagesListItemCount)).setText(getResources().getQuantityString(
                    R.plurals.messagesCount, conversation.getAllMessagesCount(), conversation.getAllMessagesCount()));
            TextView unread = (TextView) row.findViewById(R.id.messagesListItemUnreadCount);
            unread.setText(String.valueOf(conversation.getUnreadMessagesCount()));
            // A count of 0 hides the badge and leaves no space; 3 shows "3".
            unread.setVisibility(conversation.getUnreadMessagesCount() > 0 ? View.VISIBLE : View.GONE);
            return row;
        }
    }
}
