/*
 * Drives the backup and restore wizards from the home activity's settings tab under Robolectric,
 * with a user signed in through SignedInUser. The backup test rejects two bad password pairs,
 * backs up contacts alone and decrypts the saved file to check it holds only that part. The
 * restore test makes a backup through the service, clears the store, and walks the restore wizard
 * through picking errors and a wrong password before restoring and re-inviting the contacts.
 * Helpers click a view in the currently shown fragment and then idle the main looper, and waitFor
 * polls the backup service's event state because the work runs on other threads.
 */
package com.bridenix.ui.backupRestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridenix.R;
import com.bridenix.SignedInUser;
import com.bridenix.api.ISipBackupService;
import com.bridenix.backup.BackupRestoreEvent;
import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.database.message.MessageStruct;
import com.bridenix.serviceProvider.ServiceProvider;
import com.bridenix.settings.SettingsManager;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.filebrowser.FileBrowser;
import com.bridenix.ui.home.ShellsafeHomeActivity;
import com.bridenix.ui.utils.wizard.WizardFragment;
import com.bridenix.utils.IO;
import com.bridenix.utils.Sanitizer;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreWizardTest {

    /**
     * Used both in the wizards and when creating or decrypting backups through the service
     * directly, so both sides must use this same value.
     */
    private static final String PASSWORD = "backup-pass1";

    private final Context app = RuntimeEnvironment.getApplication();
    private ShellsafeHomeActivity home;
    /**
     * Built from a serial; the restore test expects Bob back under this same uri.
     */
    private String bobUri;

    @Before
    public void start() throws Exception {
        // A signed-in user with a certificate sees the tabs; the wizards open in the settings'.
        SignedInUser.start("Alice Test", "A11CE001");
        home = Robolectric.buildActivity(ShellsafeHomeActivity.class).setup().get();
        idle();
        // Each test starts on the settings tab, because openFromSettings clicks the backup and
        // restore buttons there.
        home.findViewById(R.id.settings_tab_image_btn).performClick();
        idle();
        bobUri = Sanitizer.getUriFromSerial("BOB01", app);
    }

    @Test
    public void backupWizardChecksThePasswordAndWritesTheFile() throws Exception {
        // One contact, so the contacts part has something to back up.
        store().getContactsDBHelper().addContact(new ContactStruct(bobUri, "Bob", null, 1));

        openFromSettings(R.id.settingsBackupDataButton);

        // An equal pair the wizard rejects gives the invalid-password message; a valid password
        // with a different repeat gives the check message; each assertError dismisses its dialog
        // so step 1 stays open.
        typeBackupPasswords("short12", "short12");
        assertError(R.string.wizardBackupStep1TInvalidPasswordMessage);
        typeBackupPasswords(PASSWORD, PASSWORD + "x");
        assertError(R.string.wizardBackupStep1TInvalidPasswordCheckMessage);
        typeBackupPasswords(PASSWORD, PASSWORD);

        // Step 2 offers the contacts.
        view(R.id.wizardBackupContactsSwitch).performClick();
        // The assertion after saving expects the backup to hold the contacts part alone.
        click(R.id.wizardNextButton);

        // Step 3 backs up, then saves the file under the name offered.
        waitFor(BackupRestoreEvent.BACKUP_RESTORE_DONE_EVENT);
        assertEquals(View.VISIBLE, view(R.id.wizardBackupStep3FinishLayout).getVisibility());
        click(R.id.wizardBackupSaveFileButton);
        // Confirms the save dialog, which writes the file as backup.t4m in external storage.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alertDialogOkButton).performClick();
        idle();

        File file = new File(Environment.getExternalStorageDirectory(), "backup.t4m");
        assertTrue(file.exists());
        assertEquals(View.VISIBLE, view(R.id.wizardFinishButton).getVisibility());
        // Decrypting the written bytes through the service with the same password lists the parts
        // inside.
        assertArrayEquals(new String[] {"BACKUP_RESTORE_CONTACTS"}, backupService().restore(PASSWORD.getBytes(), IO.readFromFile(file.getPath())));

        click(R.id.wizardFinishButton);
        // Finish leaves the wizard; since opening it signed the user out, signInAgain brings the
        // status back to ONLINE.
        assertFalse(shown() instanceof WizardFragment);
        signInAgain();
    }

    @Test
    public void restoreWizardBringsBackContactsMessagesAndSettings() throws Exception {
        String carolUri = Sanitizer.getUriFromSerial("CAROL01", app);
        store().getContactsDBHelper().addContact(new ContactStruct(bobUri, "Bob", null, 1));
        store().getContactsDBHelper().addContact(new ContactStruct(carolUri, "Carol", null, 1));
        int bobId = store().getContactsDBHelper().getContactWithUri(bobUri).getId();
        // One message to Bob; after the restore it must come back under the restored Bob's id.
        store().getMessagesDBHelper().insertMessage(new MessageStruct(1, bobId, "Hello Bob".getBytes(), 1000, 1001, 1, 200));
        // Both settings are off in the backup and switched on after clearing, so finding them off
        // after the restore shows the backup brought them back.
        SettingsManager.setCallsHistoryEnable(false, app);
        SettingsManager.setNotificationsMessagesEnable(false, app);

        // The backup as BackupWizardStep3 asks for it, saved as it saves it.
        assertTrue(backupService().startBackup(PASSWORD.getBytes(),
                new String[] {"BACKUP_RESTORE_CONTACTS", "BACKUP_RESTORE_MESSAGES", "BACKUP_RESTORE_SETTINGS"}));
        waitFor(BackupRestoreEvent.BACKUP_RESTORE_DONE_EVENT);
        File file = new File(Environment.getExternalStorageDirectory(), "all.t4m");
        IO.writeToFile(file.getPath(), backupService().getBackupData());
        // Sets the event state back to idle; left at DONE, the restore's waitFor would return at
        // once without waiting for the restore itself.
        backupService().setEventState(BackupRestoreEvent.BACKUP_RESTORE_IDLE.name());

        // A cleared store.
        store().getMessagesDBHelper().deleteAllEntries();
        store().getContactsDBHelper().deleteAllEntries();
        SettingsManager.setCallsHistoryEnable(true, app);
        SettingsManager.setNotificationsMessagesEnable(true, app);

        openFromSettings(R.id.settingsRestoreDataButton);
        click(R.id.wizardRestoreBrowseFileButton);
        pick(file.getName());
        assertEquals(file.getName(), ((TextView) view(R.id.wizardRestoreBackupFileTitle)).getText().toString());
        // A second file that cannot be read (gone since it was listed): an error, and the first
        // file's data is not kept in its place.
        File gone = new File(Environment.getExternalStorageDirectory(), "gone.t4m");
        // One byte, so the file exists when the browser lists it; it is deleted only after the
        // browser opens.
        IO.writeToFile(gone.getPath(), new byte[] {1});
        click(R.id.wizardRestoreBrowseFileButton);
        assertTrue(gone.delete());
        pick(gone.getName());
        assertError(R.string.wizardRestoreStep1ErrorBackupFileSelectedMessage);
        ((EditText) view(R.id.wizardRestorePassword)).setText(PASSWORD);
        click(R.id.wizardNextButton);
        // The password is already right, so this error comes from the missing file selection
        // alone.
        assertError(R.string.wizardRestoreStep1ErrorBackupFileNotSelectedMessage);
        click(R.id.wizardRestoreBrowseFileButton);
        pick(file.getName());

        ((EditText) view(R.id.wizardRestorePassword)).setText("wrong-pass1");
        // A wrong password on the readable file fails at Next with the backup-file error, and the
        // wizard stays on step 1 for the retry.
        click(R.id.wizardNextButton);
        assertError(R.string.wizardRestoreStep1ErrorBackupFileMessage);

        ((EditText) view(R.id.wizardRestorePassword)).setText(PASSWORD);
        click(R.id.wizardNextButton);
        waitFor(BackupRestoreEvent.BACKUP_RESTORE_DONE_EVENT);
        assertEquals(View.VISIBLE, view(R.id.wizardRestoreStep2FinishLayout).getVisibility());
        click(R.id.wizardFinishButton);
        assertFalse(shown() instanceof WizardFragment);
        // Back in the settings, the switches show the restored settings and keep them.
        assertFalse(SettingsManager.isCallsHistoryEnable(app));
        assertFalse(SettingsManager.isNotificationsMessagesEnable(app));
        assertFalse(((CompoundButton) view(R.id.settingsCallsHistorySwitch)).isChecked());

        ContactStruct bob = store().getContactsDBHelper().getContactWithUri(bobUri);
        assertNotNull(bob);
        List<MessageStruct> messages = store().getMessagesDBHelper().getMessagesListWithPartnerId(bob.getId());
        assertEquals(1, messages.size());
        assertEquals("Hello Bob", new String(messages.get(0).getMessage()));
        // Finishing has put the service's state back to idle, not left it at DONE.
        assertEquals(BackupRestoreEvent.BACKUP_RESTORE_IDLE.name(), backupService().getCurrentEventType());

        // Signed in again, the restored contacts are invited; their acceptances bring their certificates.
        signInAgain();
        // Two invitations are expected, one for each restored contact.
        SignedInUser.waitFor(() -> invitations().size() == 2);
        assertEquals(2, invitations().size());
        Map<String, byte[]> certificates = new HashMap<>();
        // Each invitee gets a certificate for its serial and an acceptance carrying the
        // invitation's id, read from its JSON payload, sent back as an invitation response.
        for (T4MNetwork.Sent invitation : invitations()) {
            String serial = Sanitizer.getSerialIdFromUri(invitation.toUri);
            certificates.put(invitation.toUri, SignedInUser.certificate(serial, serial));
            T4MNetwork.deliverInvitation(T4MNetwork.INVITATION_RESPONSE, invitation.toUri, SignedInUser.acceptance(
                    new JSONObject(new String(invitation.payload)).getString("id"), serial, certificates.get(invitation.toUri)));
        }
        // Keyed by uri, the set also catches two invitations to the same contact, since that would
        // leave a single key.
        assertEquals(Set.of(bobUri, carolUri), certificates.keySet());
        // Acceptances are handled asynchronously, so this waits until both contacts have a stored
        // certificate, then compares the bytes with those delivered.
        SignedInUser.waitFor(() -> store().getContactsDBHelper().getCertificate(bobUri) != null
                && store().getContactsDBHelper().getCertificate(carolUri) != null);
        for (String uri : certificates.keySet()) {
            assertArrayEquals(certificates.get(uri), store().getContactsDBHelper().getCertificate(uri));
        }
    }

    /** Settings → Back up or Restore → "You will be signed out" → PIN: the wizard shows. */
    private void openFromSettings(int button) throws Exception {
        click(button);
        // Accepts the sign-out warning; the PIN prompt then becomes the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alertDialogOkButton).performClick();
        idle();
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) pin.findViewById(R.id.alertDialogPasswordEditText)).setText(SignedInUser.PIN);
        pin.findViewById(R.id.alertDialogOkButton).performClick();
        // The wizard opens after the PIN without the click waiting for it, so this polls until the
        // wizard fragment is shown.
        SignedInUser.waitFor(() -> shown() instanceof WizardFragment);
        assertTrue(shown() instanceof WizardFragment);
    }

    /** Back in the settings, Sign in: the status bar says ONLINE. */
    private void signInAgain() throws Exception {
        click(R.id.settingsButtonSignIn);
        TextView status = home.findViewById(R.id.statusBarUserStatusTextView);
        SignedInUser.waitFor(() -> "ONLINE".equals(status.getText().toString()));
        assertEquals("ONLINE", status.getText().toString());
    }

    /**
     * Copies everything the network layer recorded as sent and keeps only invitations, leaving
     * T4MNetwork's own list as it was.
     */
    private static List<T4MNetwork.Sent> invitations() {
        List<T4MNetwork.Sent> sent = new ArrayList<>(T4MNetwork.sent());
        sent.removeIf(s -> s.kind != T4MNetwork.INVITATION);
        return sent;
    }

    private static DatabaseProvider store() {
        return ServiceProvider.getDatabaseProvider();
    }

    private static ISipBackupService backupService() throws Exception {
        return ServiceProvider.getService().getBackupService();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The backup/restore threads run until the service reports the event; then their broadcasts arrive. */
    private static void waitFor(BackupRestoreEvent event) throws Exception {
        // Polls every 20 ms for up to 20 s; the assert after the loop turns a timeout into a
        // failure naming the expected event, and idle then delivers the broadcasts sent meanwhile.
        long end = System.currentTimeMillis() + 20000;
        while (!event.name().equals(backupService().getCurrentEventType()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(event.name(), backupService().getCurrentEventType());
        idle();
    }

    private static Fragment shown() {
        // Idles first so pending fragment transactions are committed before the content fragment
        // is looked up.
        idle();
        return FragmentNavigationController.currentNavigationController.getChildFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private static View view(int id) {
        // Searches only the shown fragment's view and fails at once when the id is absent, instead
        // of returning null.
        View view = shown().getView().findViewById(id);
        assertNotNull(view);
        return view;
    }

    private static void click(int id) {
        view(id).performClick();
        idle();
    }

    private void typeBackupPasswords(String password, String repeated) {
        ((EditText) view(R.id.wizardBackupPassword)).setText(password);
        ((EditText) view(R.id.wizardBackupPasswordCheck)).setText(repeated);
        // When the wizard rejects the pair it shows an error dialog, which the caller dismisses
        // through assertError.
        click(R.id.wizardNextButton);
    }

    private void assertError(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Compares the message against the string resource; pressing OK afterwards means no dialog
        // is left open for the next step.
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(R.id.alertDialogMessageTextView)).getText().toString());
        dialog.findViewById(R.id.alertDialogOkButton).performClick();
        idle();
    }

    /** Taps the file in the file browser, which hands it to the wizard and goes back. */
    private static void pick(String name) {
        Fragment browser = shown();
        assertTrue(browser instanceof FileBrowser);
        ListView list = (ListView) browser.getView().findViewById(R.id.fileBrowserListView);
        // Matches adapter items against the file name, passing the position as both position and
        // id; a name never found throws AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
