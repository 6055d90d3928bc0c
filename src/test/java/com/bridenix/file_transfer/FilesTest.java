/*
 * Robolectric tests of sending, receiving and encrypting files. Each starts with Alice signed in,
 * Bob added as an available contact holding his certificate, and the home activity set up. Bob's
 * messages are injected as encrypted payloads through T4MNetwork, and files he sends are first
 * placed on VoiceServer under a token. settle or SignedInUser.waitFor pump the network queue and
 * the main looper between steps. The UI is driven through the tab bar and the navigation
 * controller's content fragment, and results are checked in list row views, the database, settings
 * and files on disk.
 */
package com.bridenix.file_transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridenix.R;
import com.bridenix.SignedInUser;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.database.message.MessageStruct;
import com.bridenix.file_transfer.database.FileInfoDatabaseHelper;
import com.bridenix.file_transfer.model.FileInfo;
import com.bridenix.sFileEncryption.SFileEncryption;
import com.bridenix.service.firebase.FirebaseDataService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.smessage.SMessageJNI;
import com.bridenix.ssession.SSession;
import com.bridenix.stubs.server.VoiceServer;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.fileEncryption.FileEncryptionSettingsFragment;
import com.bridenix.ui.fileEncryption.FilesBuddyListFragment;
import com.bridenix.ui.fileEncryption.FilesSelectionListFragment;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.ui.home.ShellsafeTabBar;
import com.bridenix.ui.messages.view.ConversationFragment;
import com.bridenix.ui.messages.view.MessagesFragment;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libt4m.t4m.T4MNetwork;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Chat files: sent from a conversation through the storage stand-in, received and downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * Bob's URI; his serial 0B0B is also used to build his certificate and appears in the file
     * name checked after sending.
     */
    private static final String BOB = "sips:0B0B@voice-server.example";

    /**
     * Resolved once per test instance, from the application Robolectric provides for the running
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SignedInUser alice;
    private int bob;
    private ShellsafeHomeActivity home;

    @Before
    public void signedInWithBob() throws Exception {
        // Signing in first means Bob is added to the database of the running service.
        alice = SignedInUser.start("Alice", "0A1B2C3D");
        // Bob is stored with the DER certificate that SignedInUser.certificate builds for his name
        // and serial.
        bob = (int) alice.service.getDatabaseProvider().getContactsDBHelper().addContact(
                new ContactStruct(BOB, "Bob", SignedInUser.certificate("Bob", "0B0B"), ContactStruct.CONTACT_AVAILABLE));
        // The home activity is built only after sign-in, and settle lets its startup work run.
        home = Robolectric.buildActivity(ShellsafeHomeActivity.class).setup().get();
        settle();
    }

    @Test
    public void aFileIsEncryptedUploadedAndSentWithItsTokenShownDownloadedByThePeerAndTheReceivedOneIsDownloaded() throws Exception {
        // Bob's text, type 0, gives him a conversation, so openBob can click list position 0 and
        // the file message lands at position 1.
        T4MNetwork.deliverMessage(BOB, SMessageJNI.encrypt("Send me the file".getBytes(StandardCharsets.UTF_8), new byte[0][]), 0);
        ConversationFragment conversation = openBob();
        File picked = new File(app.getCacheDir(), "report.txt");
        byte[] content = "quarterly figures".getBytes(StandardCharsets.UTF_8);
        Files.write(picked.toPath(), content);

        attach(conversation, picked);
        // Attaching shows a confirmation dialog, and its positive button starts the send.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the first outgoing message reaches the network.
        SignedInUser.waitFor(() -> !T4MNetwork.sent().isEmpty());

        T4MNetwork.Sent sent = T4MNetwork.sent().get(0);
        assertEquals(BOB, sent.toUri);
        // The outgoing payload decrypts to JSON describing the file, including the token the peer
        // downloads it with.
        JSONObject info = new JSONObject(new String(SMessageJNI.decrypt(sent.payload), StandardCharsets.UTF_8));
        assertEquals("report.txt", info.getString("fileName"));
        assertTrue(info.getString("downloadToken").length() > 0);
        // Position 1 is the file message after Bob's text at 0; the wait ends once its status
        // reads Delivered.
        SignedInUser.waitFor(() -> "Delivered".equals(text(conversation.getListAdapter(), 1, R.id.messageStatusTextView)));
        // "quarterly figures" is 17 bytes in UTF-8, which matches the size shown in the row.
        assertEquals("File: report.txt (17 bytes)", text(conversation.getListAdapter(), 1, R.id.messageTextView));
        assertEquals("Delivered", text(conversation.getListAdapter(), 1, R.id.messageStatusTextView));
        // No file named from Bob's serial, the file name and a .p7m suffix exists in the external
        // files directory.
        assertFalse(new File(app.getExternalFilesDir(null), "0B0B_report.txt.p7m").exists());

        // Bob fetched it: the server's push marks the sent file downloaded
        Robolectric.buildService(FirebaseDataService.class).create().get().onMessageReceived(new RemoteMessage.Builder("server")
                .addData("action", "FILE_DOWNLOADED_BY_PEER").addData("downloadToken", info.getString("downloadToken")).build());
        // Asserted with no wait, so the push with the matching token updates the sent file's
        // record during onMessageReceived.
        assertTrue(isDownloaded(conversation.getListAdapter().getItemId(1)));
        settle();
        // The row text only changes after settle has let the list refresh.
        assertEquals("Downloaded", text(conversation.getListAdapter(), 1, R.id.messageStatusTextView));

        // Bob's file: its CMS on the storage, its message carries the token
        byte[] cms = SMessageJNI.encrypt("minutes".getBytes(StandardCharsets.UTF_8), new byte[0][]);
        // storeFile returns the token under which the server keeps the encrypted bytes.
        String token = VoiceServer.storeFile(cms);
        // fileSize 7 is the UTF-8 length of "minutes".
        JSONObject bobsFile = new JSONObject().put("fileName", "minutes.txt").put("fileSize", 7).put("downloadToken", token);
        // Content type TYPE_FILE makes this a file message, which the app then downloads through
        // the token.
        T4MNetwork.deliverMessage(BOB, SMessageJNI.encrypt(bobsFile.toString().getBytes(StandardCharsets.UTF_8), new byte[0][]), MessageStruct.TYPE_FILE);
        // Waits for a third row whose file record is downloaded; the row's item id is the message
        // id that the file record is looked up by.
        SignedInUser.waitFor(() -> conversation.getListAdapter().getCount() == 3 && isDownloaded(conversation.getListAdapter().getItemId(2)));
        FileInfo stored = alice.service.getDatabaseProvider().getFileInfoDBHelper()
                .selectFileBySipMsgId((int) conversation.getListAdapter().getItemId(2));
        assertTrue(stored.isDownloaded());
        // The stored path holds the decrypted text, not the encrypted download.
        assertArrayEquals("minutes".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(stored.getFilePath()).toPath()));
        assertEquals("File: minutes.txt (7 bytes)", text(conversation.getListAdapter(), 2, R.id.messageTextView));
        // a file info without name and path compares like any other
        assertFalse(new FileInfo().equals(stored));
        assertEquals(new FileInfo(), new FileInfo());
    }

    @Test
    public void aFileOverThirtyMegabytesShowsTheLimitError() throws Exception {
        // Bob's text gives him a conversation that starts with one row.
        T4MNetwork.deliverMessage(BOB, SMessageJNI.encrypt("Hi".getBytes(StandardCharsets.UTF_8), new byte[0][]), 0);
        ConversationFragment conversation = openBob();
        File big = new File(app.getCacheDir(), "big.bin");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 31457281 is 30 × 1024 × 1024 + 1, one byte over thirty megabytes; setLength sizes
            // the file without writing any bytes.
            f.setLength(31457281L);
        }
        attach(conversation, big);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog shows the limit message, and the list still holds only Bob's text, so
        // nothing was sent.
        assertEquals(app.getString(R.string.max_file_info_msg), shadowOf(dialog).getMessage().toString());
        assertEquals(1, conversation.getListAdapter().getCount());
    }

    @Test
    public void encryptionSettingsAreStoredAndTheFilesTabPassesTheFilteredSelectionOn() throws Exception {
        // Carol is a second contact, so the Files tab has two entries to filter.
        alice.service.getDatabaseProvider().getContactsDBHelper().addContact(
                new ContactStruct("sips:0CA201@voice-server.example", "Carol", SignedInUser.certificate("Carol", "0CA201"), ContactStruct.CONTACT_AVAILABLE));
        // Creates or fetches the SSession instance for this application before the settings screen
        // is opened.
        SSession.getInstance(app);
        home.mTabBar.selectTab(ShellsafeTabBar.TABS.MESSAGES);
        settle();
        // The settings fragment goes into the current navigation controller's content area after
        // the Messages tab has been shown.
        FragmentNavigationController.currentNavigationController.replaceContent(FileEncryptionSettingsFragment.class, null);
        settle();
        FileEncryptionSettingsFragment settings = (FileEncryptionSettingsFragment) shown();
        // This click and the next turn on file encryption and encryption for the sender, both
        // checked in settings below.
        settings.requireView().findViewById(R.id.settingsFileEncryptionSwitch).performClick();
        settings.requireView().findViewById(R.id.settingsFileEncryptionForMeSwitch).performClick();
        File folder = new File(app.getFilesDir(), "encrypted-out");
        folder.mkdirs();
        // Calls the folder-picker callback directly with the folder's path and name.
        settings.onFilePathSelected(folder.getAbsolutePath(), folder.getName());
        settle();
        // Confirms the dialog that choosing the folder brings up.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alertDialogOkButton).performClick();
        // The email edit button opens another fragment, whose subject and body are then filled in
        // and saved.
        settings.requireView().findViewById(R.id.settingsFileEncryptionEmailEditButton).performClick();
        settle();
        View email = shown().requireView();
        ((TextView) email.findViewById(R.id.fileEncryptionEmailSubjectEditText)).setText("Files for you");
        ((TextView) email.findViewById(R.id.fileEncryptionEmailBodyEditText)).setText("Open them with the app");
        email.findViewById(R.id.fileEncryptionEmailSave).performClick();
        settle();
        assertTrue(SettingsManager.isFileEncryptionEnable(app));
        assertTrue(SettingsManager.isFileEncryptionForMeEnable(app));
        assertEquals(folder.getAbsolutePath(), SettingsManager.getFileEncryptionFolder(app));
        assertEquals("Files for you", SettingsManager.getFileEncryptionEmailSubject(app));
        assertEquals("Open them with the app", SettingsManager.getFileEncryptionEmailBody(app));
        // With file encryption on, the Files tab is visible.
        assertEquals(View.VISIBLE, home.mTabBar.getTab(ShellsafeTabBar.TABS.FILES).getVisibility());

        home.mTabBar.selectTab(ShellsafeTabBar.TABS.FILES);
        settle();
        FilesBuddyListFragment files = (FilesBuddyListFragment) shown();
        // Bob and Carol are both listed before any filtering.
        assertEquals(2, files.getListView().getCount());
        ((TextView) files.requireView().findViewById(R.id.filesSearchEditText)).setText("car");
        settle();
        // The search text "car" leaves one entry, Carol's.
        assertEquals(1, files.getListView().getCount());
        ((CheckBox) files.getListAdapter().getView(0, null, files.getListView()).findViewById(R.id.filesContactCheckBox)).setChecked(true);
        // Carol's box is checked through a row view from the adapter; Continue then passes the
        // selection on.
        files.requireView().findViewById(R.id.filesButtonContinue).performClick();
        settle();
        assertTrue(shown() instanceof FilesSelectionListFragment);
        // SFileEncryption's receivers list holds Carol and no one else.
        assertEquals("Carol", SFileEncryption.getInstance(app).getReceiversList().get(0).getName());
        assertEquals(1, SFileEncryption.getInstance(app).getReceiversList().size());
    }

    @Test
    public void ofTwoDecryptedFilesOfOneContactTheOneOlderThanTheLifetimeIsDeleted() throws Exception {
        File old = receive("notes.txt");
        // The first copy's parent directory is back-dated by one hour, 3600000 ms.
        old.getParentFile().setLastModified(System.currentTimeMillis() - 3600000L);
        File recent = receive("notes.txt");
        SettingsManager.setFileEncryptionFolder(app.getFilesDir().getAbsolutePath(), app);
        // With the app files directory as the encryption folder and a 5-minute lifetime, the
        // hour-old copy is expected to go within waitFor's 10 s.
        SettingsManager.setFileEncryptionLifetime("5 minutes", app);
        SignedInUser.waitFor(() -> !old.exists());
        assertFalse(old.exists());
        // The copy received moments ago is younger than 5 minutes and stays.
        assertTrue(recent.exists());
    }

    /** A file Bob sends, once downloaded and decrypted. */
    private File receive(String name) throws Exception {
        // The file's content is its own name, so for ASCII names fileSize equals name.length(),
        // for example 9 for "notes.txt".
        String token = VoiceServer.storeFile(SMessageJNI.encrypt(name.getBytes(StandardCharsets.UTF_8), new byte[0][]));
        JSONObject file = new JSONObject().put("fileName", name).put("fileSize", name.length()).put("downloadToken", token);
        T4MNetwork.deliverMessage(BOB, SMessageJNI.encrypt(file.toString().getBytes(StandardCharsets.UTF_8), new byte[0][]), MessageStruct.TYPE_FILE);
        FileInfoDatabaseHelper files = alice.service.getDatabaseProvider().getFileInfoDBHelper();
        // The record is looked up by token because the message id is not known here; both
        // existence and the downloaded flag are required.
        SignedInUser.waitFor(() -> files.selectFileByFetchToken(token) != null && files.selectFileByFetchToken(token).isDownloaded());
        return new File(files.selectFileByFetchToken(token).getFilePath());
    }

    private boolean isDownloaded(long msgId) {
        FileInfo fi = alice.service.getDatabaseProvider().getFileInfoDBHelper().selectFileBySipMsgId((int) msgId);
        // False both when no record exists yet and before the download finishes.
        return fi != null && fi.isDownloaded();
    }

    private static void attach(ConversationFragment conversation, File file) throws Exception {
        // Calls the result handler directly with a file URI, in the form a picker result carries.
        conversation.onActivityResult(ConversationFragment.ATTACH_FILE_REQ_CODE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
    }

    private ConversationFragment openBob() throws Exception {
        home.mTabBar.selectTab(ShellsafeTabBar.TABS.MESSAGES);
        settle();
        ListView list = ((MessagesFragment) shown()).getListView();
        // Clicks the first conversation, Bob's, the only contact with messages in the tests that
        // call this.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        settle();
        return (ConversationFragment) shown();
    }

    private static void settle() throws Exception {
        // Five rounds of draining the network, idling the main looper and sleeping 20 ms, so work
        // posted in one round runs in the next; unlike waitFor there is no condition or deadline.
        for (int i = 0; i < 5; i++) {
            T4MNetwork.drain();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static Fragment shown() {
        // Whatever fragment sits in the content container of the current navigation controller.
        return FragmentNavigationController.currentNavigationController.getChildFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private static String text(ListAdapter adapter, int position, int id) {
        // Builds a fresh row view for the position and reads the text of one of its TextViews.
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }
}
