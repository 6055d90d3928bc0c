/*
 * Robolectric tests drive the conference screens of the home activity. Before each test a session
 * is logged in with a PKCS#12 test certificate, SipService is created and the two contacts Bob and
 * Carol are stored in the database; the tests then tap buttons and wait for fragments, list rows
 * and dialogs. The helpers read the fragment in the current navigation controller's
 * fragment_content container and the rows of its lists. waitFor keeps draining the main looper
 * while VoiceServer replies arrive on other threads. One test binds the rooms adapter on its own,
 * and another feeds a SYNC_CONF push to the Firebase service and reads the participant-conference
 * table.
 */
package com.bridenix.ui.conference.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.bridenix.R;
import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.service.SipService;
import com.bridenix.service.firebase.FirebaseDataService;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.settings.SettingsManager;
import com.bridenix.stubs.server.VoiceServer;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.conference.model.ConferenceData;
import com.bridenix.ui.conference.model.ParticipantConferenceStruct;
import com.bridenix.ui.conference.view.adapter.ConferenceRoomsAdapter;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.ui.home.ShellsafeTabBar;
import com.bridenix.utils.Sanitizer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libt4m.t4m.Session;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import com.bridenix.service.TestCertificate;

import java.security.KeyPair;
import java.security.cert.Certificate;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The CONFERENCE tab against the server stand-in, signed in as ME with the contacts Bob and Carol.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceScreensTest {

    /**
     * ME is the serial put in the test certificate and listed in Dave's first room. BOB is marked
     * seen on VoiceServer so that his status icon shows. DAVE owns the rooms added on the server.
     */
    private static final String ME = "0A0B0C0D";
    private static final String BOB = "B0B00001";
    private static final String DAVE = "DA7E0004";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Read from ServiceProvider only after SipService has been created in setup. It backs the
     * contact inserts and the table checks.
     */
    private DatabaseProvider db;

    @BeforeClass
    public static void startServer() {
        // VoiceServer is started once for the class and keeps running across all tests.
        VoiceServer.start();
    }

    @Before
    public void signedInWithContacts() throws Exception {
        // The settings are synced first, then certificate file data is stored. The login must
        // return 0, or every test fails in setup.
        SettingsManager.syncSettings(app);
        SettingsManager.setEncryptionCertificateFileData(new byte[] {1, 2, 3}, app);
        assertEquals(0, Session.login("SOFT".getBytes(), "1234".getBytes(), TestCertificate.pkcs12("Me", ME, "1234")));
        // The service is only created, not started, and only after the login has succeeded.
        Robolectric.buildService(SipService.class).create();
        db = ServiceProvider.getDatabaseProvider();
        // The create screen waits for exactly two contact rows, so these two inserts fix what
        // createRoom sees.
        db.getContactsDBHelper().addContact(new ContactStruct(Sanitizer.getUriFromSerial(BOB, app), "Bob", null, 0));
        db.getContactsDBHelper().addContact(new ContactStruct(Sanitizer.getUriFromSerial("CA201002", app), "Carol", null, 0));
    }

    @After
    public void signOut() {
        // The session is logged out so that the next test's login starts without one.
        Session.logout();
    }

    @Test
    public void createRoomWithTwoParticipants() throws Exception {
        ShellsafeHomeActivity activity = conferenceTab();
        // createRoom picks both contacts, so the new row must read "2 participants".
        View row = createRoom(activity, "Weekly");

        assertEquals("Weekly", text(row, R.id.conference_label_text_view));
        assertEquals("2 participants", text(row, R.id.participants_number_text_view));

        // Add tapped before the contacts have come in.
        shown().requireView().findViewById(R.id.create_conference_button).performClick();
        // Running only the pending transaction, instead of idling the looper, shows the create
        // screen without running the work queued behind it. After Add is tapped and the looper
        // idles, the create screen must still be the one shown, so no room was made.
        FragmentNavigationController.currentNavigationController.getChildFragmentManager().executePendingTransactions();
        shown().requireView().findViewById(R.id.add_participants_button).performClick();
        idle();
        assertTrue(shown() instanceof CreateConfFragment);
    }

    @Test
    public void aRowReusedForARoomNeverAccessedShowsNoLastAccess() {
        // The first room has its last-access time set to now. The second is built with the
        // three-argument constructor, which sets no access time.
        ConferenceRoomsAdapter adapter = new ConferenceRoomsAdapter(app, List.of(
                new ConferenceData(1, "Weekly", "a1", System.currentTimeMillis()), new ConferenceData(2, "Old", "b2")));
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(app), 0);
        // The raw type lets the holder be passed to bindViewHolder without a cast. The same holder
        // is bound to position 0 and then to position 1, so the second bind must hide the
        // last-access view that the first bind made visible.
        RecyclerView.Adapter rows = adapter;
        rows.bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.last_accessed_text_view).getVisibility());
        rows.bindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.last_accessed_text_view).getVisibility());
    }

    @Test
    public void openRoomShowsStatusThenRemoveParticipantAndDeleteRoom() throws Exception {
        // Because Bob is marked seen and Carol is not, the room's screen shows Bob's status icon
        // VISIBLE and Carol's INVISIBLE.
        VoiceServer.seen(BOB);
        ShellsafeHomeActivity activity = conferenceTab();
        createRoom(activity, "Daily").performClick();
        waitFor(() -> shown() instanceof ConfDetailsFragment);
        RecyclerView participants = shown().requireView().findViewById(R.id.conf_participants_recycler_view);
        // The wait needs both rows attached and Bob's icon shown before Carol's icon is checked.
        waitFor(() -> participants.getChildCount() == 2 && status(participants, "Bob") == View.VISIBLE);
        assertEquals(View.INVISIBLE, status(participants, "Carol"));

        // Carol's menu: Remove, then confirm.
        rowOf(participants, "Carol").findViewById(R.id.participant_options_text_view).performClick();
        idle();
        // The popup's content view is searched depth-first for its ListView. Position 1 is then
        // clicked as the Remove item.
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alertDialogOkButton).performClick();
        // After the removal is confirmed, the list must shrink to one row and that row must be
        // Bob's.
        waitFor(() -> participants.getChildCount() == 1 && rowOf(participants, "Bob") != null);

        // Back to the rooms; a swipe to the left deletes the room once confirmed.
        activity.onBackPressed();
        idle();
        ConferenceRoomsFragment rooms = (ConferenceRoomsFragment) shown();
        RecyclerView list = rooms.requireView().findViewById(R.id.conference_rooms_recycler_view);
        waitFor(() -> list.getChildCount() == 1);
        // One participant is left, shown as "1 participants".
        assertEquals("1 participants", text(list.getChildAt(0), R.id.participants_number_text_view));
        // The swipe callback is invoked directly with the holder at position 0 and LEFT, rather
        // than by a touch gesture.
        rooms.deleteOnSwipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alertDialogOkButton).performClick();
        waitFor(() -> list.getChildCount() == 0);
        assertEquals(View.VISIBLE, rooms.requireView().findViewById(R.id.conference_rooms_empty_text_view).getVisibility());
        // Both the empty-list label and the conference table must show that the room is gone.
        assertTrue(db.getConferenceDBHelper().listConferences().isEmpty());
    }

    @Test
    public void syncConfPushStoresTheRoomsOfOthers() throws Exception {
        db.getContactsDBHelper().addContact(new ContactStruct(Sanitizer.getUriFromSerial(DAVE, app), "Dave", null, 0));
        // Both rooms belong to Dave, but only the first lists ME. Exactly one stored row is
        // expected, and its number identifies it as the first room.
        VoiceServer.addConference(DAVE, "d0c0ffee", "Dave's room", new String[] {ME, BOB});
        VoiceServer.addConference(DAVE, "0dd", "Without me", new String[] {BOB});

        // The service is built by Robolectric and its onMessageReceived is called directly with a
        // message whose only data is action=SYNC_CONF.
        Robolectric.buildService(FirebaseDataService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("server").addData("action", "SYNC_CONF").build());

        // The sync runs off the main thread, so the test polls until one row is stored.
        waitFor(() -> db.getParticipantConferenceDBHelper().getConferences().size() == 1);
        List<ParticipantConferenceStruct> stored = db.getParticipantConferenceDBHelper().getConferences();
        assertEquals("d0c0ffee", stored.get(0).getNumber());
    }

    /** Creates a room with Bob and Carol through the create screen; the first try has no name. */
    private View createRoom(ShellsafeHomeActivity activity, String name) throws Exception {
        // Precondition: the rooms screen is shown with no room yet, because the final wait accepts
        // exactly one row. The method selects both contact rows once they are attached.
        shown().requireView().findViewById(R.id.create_conference_button).performClick();
        idle();
        View create = shown().requireView();
        RecyclerView contacts = create.findViewById(R.id.contacts_participants_recycler_view);
        waitFor(() -> contacts.getChildCount() == 2);
        contacts.getChildAt(0).performClick();
        contacts.getChildAt(1).performClick();

        // The name is still empty on this first Add, so a snackbar must show
        // create_empty_conf_err.
        create.findViewById(R.id.add_participants_button).performClick();
        idle();
        // The snackbar is looked up under the activity's decor view by the Material library's
        // snackbar_text id.
        TextView error = find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.create_empty_conf_err), error.getText().toString());

        ((EditText) create.findViewById(R.id.conference_name_edit_text)).setText(name);
        create.findViewById(R.id.add_participants_button).performClick();
        // After the second Add, which now has a name, the test waits until the rooms screen is
        // back and holds one row. That row is returned.
        waitFor(() -> shown() instanceof ConferenceRoomsFragment && roomsList().getChildCount() == 1);
        return roomsList().getChildAt(0);
    }

    private static ShellsafeHomeActivity conferenceTab() {
        // setup() takes the activity through create, start and resume before the CONFERENCE tab is
        // selected and the looper is idled.
        ShellsafeHomeActivity activity = Robolectric.buildActivity(ShellsafeHomeActivity.class).setup().get();
        activity.mTabBar.selectTab(ShellsafeTabBar.TABS.CONFERENCE);
        idle();
        assertTrue(shown() instanceof ConferenceRoomsFragment);
        return activity;
    }

    /**
     * This reads the static current navigation controller, so it only works once the home activity
     * has built one.
     */
    private static Fragment shown() {
        return FragmentNavigationController.currentNavigationController.getChildFragmentManager()
                .findFragmentById(R.id.fragment_content);
    }

    private static RecyclerView roomsList() {
        return shown().requireView().findViewById(R.id.conference_rooms_recycler_view);
    }

    /**
     * Only attached children are compared, by their name text. When no row matches, the result is
     * null, so callers such as status need the row to exist.
     */
    private static View rowOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.participant_name_text_view))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static int status(RecyclerView list, String name) {
        return rowOf(list, name).findViewById(R.id.participant_status_image_view).getVisibility();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The return type is taken from the call site, as with findViewById.
     */
    private static <T extends View> T find(View root, int id) {
        return root.findViewById(id);
    }

    /**
     * The search is depth-first: the root first, then each child in order. It returns the first
     * view of the given type, or null.
     */
    private static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        // Runs every main-looper task that is due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (replies come from the server on other threads). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 1500 rounds of idle, check and a 20 ms sleep, about 30 s in all.
        // After that, a last check either passes or fails with "timed out".
        for (int i = 0; i < 1500; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
