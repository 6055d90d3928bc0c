/*
 * Exercises the Messages tab and a conversation screen end to end: listing, unread counts,
 * opening, sending, receiving, resending and message lifetime. signedInWithTwoContacts builds the
 * running SipService, logs in with a generated PKCS#12 certificate, adds two contacts and opens
 * the home activity. Messages reach the database either directly through the messages DB helper or
 * through T4MNetwork, whose record of sent messages the tests read back. Because the engine thread
 * and the service executor work off the main thread, every step is followed by settle(), idle() or
 * waitFor(), which repeat looper idles and short sleeps until the work has landed on screen.
 */
package com.bridenix.ui.messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridenix.R;
import com.bridenix.connectivitymanager.AccountConnectivity;
import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.database.message.MessageStruct;
import com.bridenix.service.SipService;
import com.bridenix.service.TestCertificate;
import com.bridenix.settings.SettingsManager;
import com.bridenix.smessage.SMessageJNI;
import com.bridenix.ssession.SSession;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.ui.home.ShellsafeTabBar;
import com.bridenix.ui.messages.view.ConversationFragment;
import com.bridenix.ui.messages.view.MessagesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libt4m.t4m.T4MNetwork;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;

/**
 * The Messages tab and a conversation, with the service, a logged-in certificate, a registered
 * account and the engine stand-in's network behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * The signed-in user's URI; the PKCS#12 built in setup uses the same serial.
     */
    private static final String USER_URI = "sips:0A1B2C3D@voice-server.example";
    /**
     * BOB is added as an available contact, CAROL as an unavailable one; sending to CAROL is
     * expected to be refused.
     */
    private static final String BOB = "sips:0B0B@voice-server.example";
    private static final String CAROL = "sips:0CA201@voice-server.example";
    private static final String PIN = "1234";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Per-test state written in setup: the database of the running service, the two contact ids
     * and the home activity.
     */
    private DatabaseProvider db;
    private int bob;
    private int carol;
    private ShellsafeHomeActivity home;

    @Before
    public void signedInWithTwoContacts() throws Exception {
        SettingsManager.syncSettings(app);
        // Clears T4MNetwork's recorded sends and peer states, so sent() counts start at zero in
        // each test.
        T4MNetwork.reset();
        byte[] p12 = TestCertificate.pkcs12("Alice", "0A1B2C3D", PIN);
        SettingsManager.setEncryptionType(SettingsManager.ENCRYPTION_SOFT, app);
        SettingsManager.setEncryptionCertificateFileData(p12, app);
        SettingsManager.setUserUri(USER_URI, app);

        // Builds the service from the intent the application itself started, then runs create and
        // one start command.
        SipService service = Robolectric.buildService(SipService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // The SIP stack starts asynchronously. Logging in before it is up would not reach it, so
        // the test waits first.
        waitFor(service.binder::isSipStackStarted);
        // Login is given the encryption type, the PIN and the certificate bytes, and is expected
        // to return 0.
        assertEquals(0, service.binder.getUserAccountService().Login("SOFT".getBytes(), PIN.getBytes(), p12));
        SSession.getInstance(app);

        db = service.getDatabaseProvider();
        // Each contact is stored with its own generated certificate's DER encoding. The returned
        // row id is narrowed to int, the form MessageStruct takes.
        bob = (int) db.getContactsDBHelper().addContact(new ContactStruct(BOB, "Bob", certificate("Bob", "0B0B"), ContactStruct.CONTACT_AVAILABLE));
        carol = (int) db.getContactsDBHelper().addContact(new ContactStruct(CAROL, "Carol", certificate("Carol", "0CA201"), ContactStruct.CONTACT_UNAVAILABLE));

        home = Robolectric.buildActivity(ShellsafeHomeActivity.class).setup().get();
        // Waits until the account's profile state reads 1 before any test touches the screens.
        waitFor(() -> AccountConnectivity.getInstance(app).getProfileState() == 1);
        idle();
    }

    @Test
    public void listShowsUnreadCountsAndOpeningAConversationShowsItNewestLastAndMarksItRead() throws Exception {
        int now = now();
        // One sent message 30 seconds old, marked READ, then two unread from Bob and one unread
        // from Carol, each at its own age.
        db.getMessagesDBHelper().insertMessage(new MessageStruct(MessageStruct.TYPE_SENT, bob, forMe("Hi Bob"), now - 30, now - 30, MessageStruct.READ, 200));
        received(bob, "Hi Alice", now - 20);
        received(bob, "How are you?", now - 10);
        received(carol, "Hello", now - 40);
        showMessagesTab();

        ListView list = messagesList();
        // Two rows, one per contact with messages. Bob's row shows his 2 unread and 3 messages in
        // all (1 sent + 2 received).
        assertEquals(2, list.getCount());
        assertEquals("Bob", text(list.getAdapter(), 0, R.id.messagesListItemContactName));
        assertEquals("2", text(list.getAdapter(), 0, R.id.messagesListItemUnreadCount));
        assertEquals("3 messages", text(list.getAdapter(), 0, R.id.messagesListItemCount));
        // The badge sums unread across contacts: 2 from Bob + 1 from Carol = 3.
        assertEquals("3", badge().getText().toString());

        ConversationFragment conversation = open("Bob");
        ListAdapter rows = conversation.getListAdapter();
        // Rows run oldest first: "Hi Bob" at now-30 is row 0 and "How are you?" at now-10 is row
        // 2.
        assertEquals(3, rows.getCount());
        assertEquals("Hi Bob", text(rows, 0, R.id.messageTextView));
        assertEquals("Delivered", text(rows, 0, R.id.messageStatusTextView));
        assertEquals("How are you?", text(rows, 2, R.id.messageTextView));
        assertEquals(0, db.getMessagesSummaryDBHelper().selectSummarizedMessagesForContactId(bob).getUnreadMessagesCount());
        // Opening Bob's conversation marks his 2 as read, leaving Carol's 1 on the badge.
        assertEquals("1", badge().getText().toString());
    }

    @Test
    public void sendingATextDeliversItAndEmptyTextOrAnInactiveContactAreRefused() throws Exception {
        showMessagesTab();
        ConversationFragment conversation = open("Bob");

        // An empty text is refused with a toast and nothing is sent.
        send(conversation, "");
        assertEquals(app.getString(R.string.TOAST_NEW_MESSAGE_MESSAGE_EMPTY), ShadowToast.getTextOfLatestToast());

        send(conversation, "Hello Bob");
        ListAdapter rows = conversation.getListAdapter();
        assertEquals(1, rows.getCount());
        assertEquals("Hello Bob", text(rows, 0, R.id.messageTextView));
        assertEquals("Delivered", text(rows, 0, R.id.messageStatusTextView));
        // The first recorded send carries the text encrypted; decrypt must give back the exact
        // UTF-8 text.
        T4MNetwork.Sent sent = T4MNetwork.sent().get(0);
        assertEquals(BOB, sent.toUri);
        assertEquals("Hello Bob", new String(SMessageJNI.decrypt(sent.payload), StandardCharsets.UTF_8));
        // A successful send clears the input box.
        assertEquals("", ((TextView) conversation.requireView().findViewById(R.id.messagesDetailsWriteMessageEditText)).getText().toString());

        home.onBackPressed();
        idle();
        conversation = open("Carol");
        send(conversation, "Hello Carol");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.MESSAGE_SEND_TO_INACTIVE_CONTACT_TITLE),
                ((TextView) dialog.findViewById(R.id.alertDialogTitleTextView)).getText().toString());
        // For the inactive contact only the dialog appears: no row is added, and the network still
        // holds just Bob's one message.
        assertEquals(0, conversation.getListAdapter().getCount());
        assertEquals(1, T4MNetwork.sent().size());
    }

    @Test
    public void anIncomingMessageShowsInTheListAndInTheOpenConversation() throws Exception {
        showMessagesTab();
        // Delivered with no open conversation, the message counts as unread in the list.
        T4MNetwork.deliverMessage(BOB, forMe("Are you there?"), 0);
        settle();
        assertEquals("1", text(messagesList().getAdapter(), 0, R.id.messagesListItemUnreadCount));

        ConversationFragment conversation = open("Bob");
        T4MNetwork.deliverMessage(BOB, forMe("Answer please"), 0);
        settle();
        ListAdapter rows = conversation.getListAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("Answer please", text(rows, 1, R.id.messageTextView));
        // Delivered while the conversation is open, the message shows at once and its unread count
        // stays 0.
        assertEquals(0, db.getMessagesSummaryDBHelper().selectSummarizedMessagesForContactId(bob).getUnreadMessagesCount());
    }

    @Test
    public void aFailedMessageIsResentByHandAndFiveQueuedOnesByAutoResendWhenTheContactComesOnline() throws Exception {
        // With automatic resend off, a failed message stays failed when Bob comes back online
        // until the resend button is pressed.
        SettingsManager.setAutoResendMessagesEnable(false, app);
        // Bob's presence is followed (who subscribes the contacts is the presence work's part)
        SipService.getInstance().getPresenceService().addBuddyForPresenceStatus(BOB);
        T4MNetwork.setPeerState(BOB, T4MNetwork.OFFLINE, -1);
        showMessagesTab();
        ConversationFragment conversation = open("Bob");

        send(conversation, "First");
        assertEquals("Not delivered", text(conversation.getListAdapter(), 0, R.id.messageStatusTextView));
        T4MNetwork.setPeerState(BOB, T4MNetwork.ONLINE, -1);
        settle();
        assertEquals("Not delivered", text(conversation.getListAdapter(), 0, R.id.messageStatusTextView));
        // A row built fresh from the adapter carries the resend button, which is shown only for a
        // failed message.
        View row = conversation.getListAdapter().getView(0, null, conversation.getListView());
        assertEquals(View.VISIBLE, row.findViewById(R.id.messageResendButton).getVisibility());
        row.findViewById(R.id.messageResendButton).performClick();
        settle();
        assertEquals("Delivered", text(conversation.getListAdapter(), 0, R.id.messageStatusTextView));

        SettingsManager.setAutoResendMessagesEnable(true, app);
        T4MNetwork.setPeerState(BOB, T4MNetwork.OFFLINE, -1);
        settle();
        // Five texts sent while Bob is offline, rows 1 to 5, each expected to fail and wait in the
        // resend queue.
        for (int i = 1; i <= 5; i++) {
            send(conversation, "Queued " + i);
            assertEquals("Not delivered", text(conversation.getListAdapter(), i, R.id.messageStatusTextView));
        }
        // each resend is answered (and leaves the queue) before the next one goes out
        T4MNetwork.setAnswersBeforeSendReturns(true);
        T4MNetwork.setPeerState(BOB, T4MNetwork.ONLINE, -1);
        // 12 counts every send attempt: "First" once offline and once by hand (2), then each of
        // the five queued texts once offline and once on the automatic resend (10).
        waitFor(() -> T4MNetwork.sent().size() == 12);
        settle();
        for (int i = 1; i <= 5; i++) {
            assertEquals("Delivered", text(conversation.getListAdapter(), i, R.id.messageStatusTextView));
        }
        assertEquals(12, T4MNetwork.sent().size());
    }

    @Test
    public void withALifetimeOldReadMessagesGoExceptTheOpenConversationsAndTheListIsTold() throws Exception {
        SettingsManager.setMessageLifetime("5 minutes", app);
        showMessagesTab();
        ConversationFragment conversation = open("Bob");
        // One hour ago, well beyond the 5-minute lifetime set above.
        int old = now() - 3600;
        for (int i = 0; i < 2; i++) {
            db.getMessagesDBHelper().insertMessage(new MessageStruct(MessageStruct.TYPE_RECEIVED, bob, forMe("old"), old, old, MessageStruct.READ, 200));
        }
        received(bob, "new", now());

        // Advances the main looper's clock by 11 seconds so timed work posted there runs. With
        // Bob's conversation open, all 3 of his messages are kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(3, db.getMessagesSummaryDBHelper().selectSummarizedMessagesForContactId(bob).getAllMessagesCount());

        home.onBackPressed();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Once the conversation is left, the two old read messages go, leaving only "new", and a
        // toast reports the 2 removed.
        assertEquals("1 message", text(messagesList().getAdapter(), 0, R.id.messagesListItemCount));
        assertEquals("2 old messages were deleted", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static int now() {
        // Seconds since the epoch, narrowed to int to match the date fields MessageStruct takes
        // here.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** A body as a contact sends it: encrypted for the logged certificate. */
    private static byte[] forMe(String text) {
        return SMessageJNI.encrypt(text.getBytes(StandardCharsets.UTF_8), new byte[0][]);
    }

    /**
     * Stores an UNREAD incoming message with the same value as both of its dates.
     */
    private void received(int contact, String text, int date) {
        db.getMessagesDBHelper().insertMessage(new MessageStruct(MessageStruct.TYPE_RECEIVED, contact, forMe(text), date, date, MessageStruct.UNREAD, 200));
    }

    /**
     * Builds a PKCS#12 for the contact, opens it with the shared PIN and takes the certificate
     * under alias "user" in DER form.
     */
    private static byte[] certificate(String name, String serial) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(TestCertificate.pkcs12(name, serial, PIN)), PIN.toCharArray());
        return ks.getCertificate("user").getEncoded();
    }

    /**
     * Selecting the tab posts the fragment switch, so the looper is idled before callers read the
     * list.
     */
    private void showMessagesTab() {
        home.mTabBar.selectTab(ShellsafeTabBar.TABS.MESSAGES);
        idle();
    }

    /**
     * Reads the screen on show through the current navigation controller, so it follows whichever
     * screen was pushed last.
     */
    private Fragment shown() {
        return FragmentNavigationController.currentNavigationController.getChildFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private ListView messagesList() {
        return ((MessagesFragment) shown()).getListView();
    }

    private TextView badge() {
        return (TextView) home.mTabBar.getTab(ShellsafeTabBar.TABS.MESSAGES).findViewById(R.id.tabBadgeTextView);
    }

    /**
     * Scans rows until the name matches, with no upper bound: the contact must be in the list. It
     * then clicks the row the way a tap would and returns the conversation pushed in its place.
     */
    private ConversationFragment open(String contactName) {
        ListView list = messagesList();
        int row = 0;
        while (!contactName.equals(text(list.getAdapter(), row, R.id.messagesListItemContactName))) {
            row++;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        idle();
        return (ConversationFragment) shown();
    }

    /**
     * Types into the input and presses send. settle() lets the send reach the network and its
     * result reach the rows.
     */
    private void send(ConversationFragment conversation, String text) throws Exception {
        ((TextView) conversation.requireView().findViewById(R.id.messagesDetailsWriteMessageEditText)).setText(text);
        conversation.requireView().findViewById(R.id.messagesDetailsSendMessageButton).performClick();
        settle();
    }

    /**
     * getView with no recycled view inflates a fresh row each call, so the text reflects the
     * adapter's current data.
     */
    private static String text(ListAdapter adapter, int position, int id) {
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }

    /** Lets the engine thread and the service executor hand out what they have, then the main looper. */
    private static void settle() throws Exception {
        // Five rounds of drain, idle and 20 ms sleep give work that hops between threads several
        // passes to arrive.
        for (int i = 0; i < 5; i++) {
            T4MNetwork.drain();
            idle();
            Thread.sleep(20);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 10 seconds and then returns even if the condition is still false; the
     * caller's next assertions decide the outcome.
     */
    private static void waitFor(Condition done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.get() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }

    private interface Condition {
        boolean get() throws Exception;
    }
}
