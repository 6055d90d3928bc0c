package com.bridenix.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.bridenix.api.ISipBackupService;
import com.bridenix.backup.BackupRestoreEvent;
import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.database.message.MessageStruct;
import com.bridenix.service.impl.ISipBackupServiceImpl;
import com.bridenix.settings.SettingsManager;
import com.bridenix.utils.Sanitizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The backup service as the wizards call it: backup of the certificate, contacts, messages and
 * settings into a file, its HMAC check, and the restore of that file on a cleared store.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

    private static final String PASSWORD = "backup-pass1";
    private static final String PIN = "1234";
    private static final String[] CONTAINERS = {"BACKUP_RESTORE_CERT_AND_KEY", "BACKUP_RESTORE_CONTACTS", "BACKUP_RESTORE_MESSAGES", "BACKUP_RESTORE_SETTINGS"};

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void backupFileRestoresOnAClearedStoreOnlyWithItsPassword() throws Exception {
        SettingsManager.syncSettings(app);
        SipService service = Robolectric.buildService(SipService.class).create().get();
        assertEquals(0, service.binder.getUserAccountService().Login("SOFT".getBytes(), PIN.getBytes(), TestCertificate.pkcs12("Alice", "0A1B2C3D", PIN)));
        ISipBackupService backup = service.binder.getBackupService();
        DatabaseProvider db = service.getDatabaseProvider();
        String bobUri = Sanitizer.getUriFromSerial("B0B01", app);
        int bob = (int) db.getContactsDBHelper().addContact(new ContactStruct(bobUri, "Bob", null, 1));
        db.getMessagesDBHelper().insertMessage(new MessageStruct(1, bob, "Hello Bob".getBytes(), 1000, 1001, 1, 200));
        SettingsManager.setCallsHistoryEnable(false, app);
        SettingsManager.setMessageLifetime(SettingsManager.MESSAGE_LIFE_24H, app);

        assertTrue(backup.startBackup(PASSWORD.getBytes(), CONTAINERS));
        waitFor(backup, BackupRestoreEvent.BACKUP_RESTORE_DONE_EVENT);
        byte[] file = backup.getBackupData();
        backup.setEventState(BackupRestoreEvent.BACKUP_RESTORE_IDLE.name());

        service.binder.getUserAccountService().Logout();
        SettingsManager.setEncryptionCertificateFileData(null, app);
        SettingsManager.setUserSerial(null, app);
        db.getMessagesDBHelper().deleteAllEntries();
        db.getContactsDBHelper().deleteAllEntries();
        SettingsManager.setCallsHistoryEnable(true, app);
        SettingsManager.setMessageLifetime(SettingsManager.DEFAULT_MESSAGE_LIFETIME, app);

        List<Boolean> hmac = new ArrayList<Boolean>();
        listenToHmac(hmac);

        // Not a backup file (one byte cut off), then a wrong password.
        assertNull(backup.restore(PASSWORD.getBytes(), Arrays.copyOf(file, file.length - 1)));
        assertArrayEquals(CONTAINERS, backup.restore("wrong-pass1".getBytes(), file));
        assertFalse(backup.startRestore("wrong-pass1".getBytes(), CONTAINERS));

        assertArrayEquals(CONTAINERS, backup.restore(PASSWORD.getBytes(), file));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(false, true), hmac);
        assertTrue(backup.startRestore(PASSWORD.getBytes(), CONTAINERS));
        waitFor(backup, BackupRestoreEvent.BACKUP_RESTORE_DONE_EVENT);

        // The certificate comes back protected by the backup password, and logged in.
        assertEquals(1, service.binder.getUserAccountService().isSessionLogged());
        assertEquals("0A1B2C3D", SettingsManager.getUserSerial(app));
        assertEquals(0, service.binder.getUserAccountService().Login("SOFT".getBytes(), PASSWORD.getBytes(), SettingsManager.getEncryptionCertificateFileData(app)));

        ContactStruct restored = db.getContactsDBHelper().getContactWithUri(bobUri);
        assertEquals("Bob", restored.getName());
        List<MessageStruct> messages = db.getMessagesDBHelper().getMessagesListWithPartnerId(restored.getId());
        assertEquals(1, messages.size());
        assertEquals("Hello Bob", new String(messages.get(0).getMessage()));
        assertFalse(SettingsManager.isCallsHistoryEnable(app));
        assertEquals(SettingsManager.MESSAGE_LIFE_24H, SettingsManager.getMessageLifetime(app));
    }

    @Test
    public void backupWithoutContactsRestores() throws Exception {
        SettingsManager.syncSettings(app);
        ISipBackupService backup = Robolectric.buildService(SipService.class).create().get().binder.getBackupService();
        String[] containers = {"BACKUP_RESTORE_CONTACTS", "BACKUP_RESTORE_MESSAGES"};

        assertTrue(backup.startBackup(PASSWORD.getBytes(), containers));
        waitFor(backup, BackupRestoreEvent.BACKUP_RESTORE_DONE_EVENT);
        byte[] file = backup.getBackupData();
        backup.setEventState(BackupRestoreEvent.BACKUP_RESTORE_IDLE.name());

        assertArrayEquals(containers, backup.restore(PASSWORD.getBytes(), file));
        assertTrue(backup.startRestore(PASSWORD.getBytes(), containers));
        waitFor(backup, BackupRestoreEvent.BACKUP_RESTORE_DONE_EVENT);
    }

    private void listenToHmac(final List<Boolean> results) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getBooleanExtra(ISipBackupServiceImpl.HMAC_VALIDATED_EXTRA, false));
            }
        }, new IntentFilter(ISipBackupServiceImpl.HMAC_VALIDATE_ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    private static void waitFor(ISipBackupService backup, BackupRestoreEvent event) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!event.name().equals(backup.getCurrentEventType()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(event.name(), backup.getCurrentEventType());
    }
}
