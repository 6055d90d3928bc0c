/*
 * Exercises the contact info screen and the screens reached from it, for a signed-in Alice with
 * Bob as a contact who has a certificate and a directory entry on the voice server. Screens are
 * opened by replacing the navigation controller's content fragment and polling until the new one
 * is resumed. Images are compared by the drawable resource they were created from. The tests cover
 * presence in BuddyInfo and the conversation header, the wake-up call, an agenda sync failure, a
 * full call through to the recent calls list, and a contact without a certificate.
 */
package com.bridenix.ui.buddylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.bridenix.R;
import com.bridenix.SignedInUser;
import com.bridenix.api.SipCallSession;
import com.bridenix.api.SipManager;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.settings.SettingsManager;
import com.bridenix.stubs.server.VoiceServer;
import com.bridenix.ui.DiallerService;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.alertdialog.AlertDialogFactory;
import com.bridenix.ui.calls.RecentCallsFragment;
import com.bridenix.ui.datasynchronization.SynchronizeAgenda;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.ui.home.ShellsafeTabBar;
import com.bridenix.ui.incall.InCallActivity;
import com.bridenix.ui.messages.view.ConversationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libt4m.t4m.T4MNetwork;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BuddyInfoTest {

    /**
     * The serial inside this uri is the one given to SignedInUser.certificate and
     * VoiceServer.addUser, which keeps the three matched.
     */
    private static final String BOB = "sips:B0B00001@voice-server.example";
    private static final String CAROL = "sips:CA201001@voice-server.example";

    private final Context app = RuntimeEnvironment.getApplication();
    private SignedInUser alice;
    private ShellsafeHomeActivity home;

    @Before
    public void aliceWithContactBob() throws Exception {
        alice = SignedInUser.start("Alice Test", "A11CE001");
        // Bob gets a certificate and a presence subscription; the directory attributes are what
        // BuddyInfo shows, with locality and mail checked below.
        alice.service.getDatabaseProvider().getContactsDBHelper()
                .addContact(new ContactStruct(BOB, "Bob Test", SignedInUser.certificate("Bob Test", "B0B00001"), 1));
        alice.service.getPresenceService().addBuddyForPresenceStatus(BOB);
        VoiceServer.addUser("B0B00001", Map.of("locality", "Cluj", "organization", "Bridenix",
                "organization_unit", "Voice", "title", "Engineer", "mail", "bob@example.com"));
        // Turned on because the call test reads the recent calls list.
        SettingsManager.setCallsHistoryEnable(true, app);
        home = Robolectric.buildActivity(ShellsafeHomeActivity.class).setup().get();
        // Starting on the calls tab means that popping the back stack from BuddyInfo returns to
        // RecentCallsFragment.
        home.mTabBar.selectTab(ShellsafeTabBar.TABS.CALLS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void presenceShowsInBuddyInfoAndTheConversationHeader() throws Exception {
        View info = open(BuddyInfo.class, BuddyInfo.BUDDY_BUNDLE_KEY, contact()).getView();
        // Directory data arrives asynchronously; once the mail shows, the locality is expected as
        // well, and it is also stored as the contact's city.
        SignedInUser.waitFor(() -> text(info, R.id.email_text_view).equals("bob@example.com"));
        assertEquals("Cluj", text(info, R.id.locality_text_view));
        assertEquals("Cluj", contact().getContactCity());
        assertEquals(R.drawable.shellsafe_user_online_green, presence(info));

        // Going offline is expected to show the idle orange icon together with a last-seen line.
        T4MNetwork.setPeerState(BOB, T4MNetwork.OFFLINE, -1);
        SignedInUser.waitFor(() -> presence(info) == R.drawable.shellsafe_user_idle_orange);
        assertEquals(View.VISIBLE, info.findViewById(R.id.contact_last_seen_text_view).getVisibility());

        // The conversation opens from Bob's summarized messages and shows the current presence at
        // once; back online, the last-seen line is hidden.
        View conversation = open(ConversationFragment.class, ConversationFragment.CONVERSATION_BUNDLE_KEY,
                alice.service.getDatabaseProvider().getMessagesSummaryDBHelper().selectSummarizedMessagesForContactId(contact().getId())).getView();
        assertEquals(R.drawable.shellsafe_user_idle_orange, presence(conversation));
        T4MNetwork.setPeerState(BOB, T4MNetwork.ONLINE, -1);
        SignedInUser.waitFor(() -> presence(conversation) == R.drawable.shellsafe_user_online_green);
        assertEquals(View.GONE, conversation.findViewById(R.id.contact_last_seen_text_view).getVisibility());
    }

    @Test
    public void anAllContactsOnlineEventDuringTheWakeUpCallsTheContact() throws Exception {
        BuddyInfo info = (BuddyInfo) open(BuddyInfo.class, BuddyInfo.BUDDY_BUNDLE_KEY, contact());
        // The server sent Bob a wake-up push; then every contact is reported online.
        info.onKeepAliveStatus(true, BOB);
        info.buddyStateChanged("COM.BRIDENIX.BUDDIES.ALL.STATE.CHANGED", true);
        SignedInUser.waitFor(() -> dialled(BOB));
        assertTrue(dialled(BOB));
        // Stops the call placed by the wake-up, so it does not carry on into later tests.
        alice.service.binder.forceCallStop();
    }

    @Test
    public void agendaSyncClosesItsProgressWhenTheServerFails() {
        AlertDialogFactory.showProgressDialog(home, null, "Synchronizing");
        // A failure code with no body is expected to dismiss the progress dialog shown before it.
        new SynchronizeAgenda(home).onHttpResponse(-1, null, SynchronizeAgenda.class.getName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void callFromBuddyInfoShowsTheInCallScreenAndLandsInTheCallsTab() throws Exception {
        View info = open(BuddyInfo.class, BuddyInfo.BUDDY_BUNDLE_KEY, contact()).getView();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the call button shows the no-connectivity error instead of
        // calling; the saved network info is put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        info.findViewById(R.id.perform_call_button).performClick();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.NO_NETWORK_CONNECTIVITY_TITLE),
                ((TextView) error.findViewById(R.id.alertDialogTitleTextView)).getText().toString());
        error.findViewById(R.id.alertDialogOkButton).performClick();

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Runs the main-looper tasks due within the next 3 s before the second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        info.findViewById(R.id.perform_call_button).performClick();
        // The in-call activity starts without the click waiting for it, so this polls for it, then
        // takes its intent, which carries the session as call_info.
        SignedInUser.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent inCall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.bridenix.phone.action.INCALL", inCall.getAction());
        assertEquals(BOB, ((SipCallSession) inCall.getParcelableExtra("call_info")).getRemoteContact());

        // Built from that same intent; mute is tapped only once it is visible.
        InCallActivity call = Robolectric.buildActivity(InCallActivity.class, inCall).setup().get();
        assertEquals("Bob Test", text(call.getWindow().getDecorView(), R.id.incallRemoteNameTextView));
        SignedInUser.waitFor(() -> call.findViewById(R.id.muteButton).getVisibility() == View.VISIBLE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        call.findViewById(R.id.muteButton).performClick();
        call.findViewById(R.id.speakerButton).performClick();
        // Mute and speaker reach AudioManager asynchronously, so the test polls before asserting.
        SignedInUser.waitFor(() -> audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        int placed = ((SipCallSession) inCall.getParcelableExtra("call_info")).getCallId();
        SignedInUser.waitFor(() -> alice.service.binder.getCallInfo(placed).getCallState() == SipCallSession.InvState.CONFIRMED);
        // Holding the confirmed call just over a second makes it last at least 1 s, which the call
        // log duration check below relies on.
        Thread.sleep(1100);
        call.findViewById(R.id.incallHangUpButton).performClick();
        SignedInUser.waitFor(call::isFinishing);
        assertTrue(call.isFinishing());

        // A missed call and an answered one come in too.
        int missed = T4MNetwork.incomingCall(BOB);
        T4MNetwork.drain();
        // Hung up from the remote side before it is answered, this first call becomes the missed
        // one.
        T4MNetwork.remoteHangup(missed);
        int answered = T4MNetwork.incomingCall(BOB);
        T4MNetwork.drain();
        // The headset button answers it.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)), null);
        SignedInUser.waitFor(() -> alice.service.binder.getCallInfo(answered).getCallState() == SipCallSession.InvState.CONFIRMED);
        Thread.sleep(1100);
        T4MNetwork.remoteHangup(answered);

        FragmentNavigationController.currentNavigationController.popBackStack();
        SignedInUser.waitFor(() -> shown() instanceof RecentCallsFragment);
        ListFragment calls = (ListFragment) shown();
        // Four rows: a "today" header, then the three calls newest first, which are received,
        // missed and outgoing.
        SignedInUser.waitFor(() -> calls.getListAdapter().getCount() == 4);
        ListAdapter rows = calls.getListAdapter();
        ListView list = calls.getListView();
        assertEquals("today", ((TextView) rows.getView(0, null, list)).getText().toString());
        int[] icons = {R.drawable.shellsafe_call_icon_received, R.drawable.shellsafe_call_icon_missed, R.drawable.shellsafe_call_icon_out};
        for (int i = 0; i < 3; i++) {
            View row = rows.getView(i + 1, null, list);
            assertEquals("Bob Test", text(row, R.id.recentcallsListItemBuddyName));
            assertEquals(icons[i], drawable((ImageView) row.findViewById(R.id.recentcallsListItemIcon)));
        }
        // Reads the call log rows with type 2 and expects the first one to last at least a second.
        try (Cursor log = app.getContentResolver().query(SipManager.CALLLOG_URI, null, "type = 2", null, null)) {
            assertTrue(log.moveToFirst());
            assertTrue(log.getLong(log.getColumnIndex("duration")) >= 1);
        }

        // Position 1 is the first call row after the header; tapping it opens BuddyInfo for that
        // caller.
        rows.getView(1, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof BuddyInfo);
        assertEquals("Bob Test", text(shown().getView(), R.id.contact_uri_text_view));
    }

    @Test
    public void callToAContactWithoutCertificateIsNotPlaced() throws Exception {
        // Carol has no certificate.
        alice.service.getDatabaseProvider().getContactsDBHelper().addContact(new ContactStruct(CAROL, "Carol Test", null, 1));
        View info = open(BuddyInfo.class, BuddyInfo.BUDDY_BUNDLE_KEY,
                alice.service.getDatabaseProvider().getContactsDBHelper().getContactWithUri(CAROL)).getView();
        PrintStream stderr = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // stderr is captured only for the tap and restored in finally, even if the wait fails.
        System.setErr(new PrintStream(printed, true));
        try {
            info.findViewById(R.id.perform_call_button).performClick();
            SignedInUser.waitFor(() -> dialled(CAROL));
        } finally {
            System.setErr(stderr);
        }
        assertTrue(dialled(CAROL));
        // BuddyInfo.placeCall prints what the call throws.
        assertFalse(printed.toString(), printed.toString().contains("BuddyInfo.placeCall"));
        // No in-call activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The dialler was asked to call the uri (it then hands the call to the service). */
    private static boolean dialled(String uri) {
        // True when any log line under the dialler's tag contains the uri.
        return ShadowLog.getLogsForTag(DiallerService.class.getName()).stream().anyMatch(log -> log.msg.contains(uri));
    }

    private ContactStruct contact() {
        return alice.service.getDatabaseProvider().getContactsDBHelper().getContactWithUri(BOB);
    }

    /**
     * Puts the argument under the screen's bundle key, replaces the content fragment, and polls
     * until a resumed instance of that class is shown.
     */
    private Fragment open(Class<? extends Fragment> screen, String key, java.io.Serializable arg) throws Exception {
        Bundle args = new Bundle();
        args.putSerializable(key, arg);
        FragmentNavigationController.currentNavigationController.replaceContent(screen, args);
        SignedInUser.waitFor(() -> screen.isInstance(shown()) && shown().isResumed());
        return shown();
    }

    private static Fragment shown() {
        return FragmentNavigationController.currentNavigationController.getChildFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int presence(View root) {
        return drawable((ImageView) root.findViewById(R.id.contact_presence_image_view));
    }

    private static int drawable(ImageView image) {
        // Robolectric's shadow records the resource id a drawable was created from, so icons are
        // compared by id instead of by pixels.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
