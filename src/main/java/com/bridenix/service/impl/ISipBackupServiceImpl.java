package com.bridenix.service.impl;

import android.content.Intent;

import com.bridenix.api.ISipBackupService;
import com.bridenix.backup.BackupRestore;
import com.bridenix.backup.BackupRestoreEvent;
import com.bridenix.backup.BackupRestoreListener;
import com.bridenix.backup.BackupRestoreOperation;
import com.bridenix.backup.BackupRestoreProvider;
import com.bridenix.backup.BackupRestoreType;
import com.bridenix.backup.ContactsBackupRestoreProvider;
import com.bridenix.backup.CryptoBackupRestoreProvider;
import com.bridenix.backup.MessageBackupRestoreProvider;
import com.bridenix.backup.SettingsBackupRestoreProvider;
import com.bridenix.service.SipService;
import com.bridenix.utils.Log;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Backup and restore part of the service. It runs the providers one after another through
 * BackupRestore (each hands the next one on with moveToNextContainer) and keeps the state the
 * wizard reads back.
 * <p>
 * A backup file is the providers' containers (type byte, 4-byte big-endian length, data) in the
 * order asked for, closed by a BACKUP_RESTORE_CONTAINER_HMAC container: a 16-byte salt and the
 * HMAC-SHA256 of all the containers before it, under a key derived from the password (PBKDF2).
 */
public class ISipBackupServiceImpl extends ISipBackupService.Stub implements BackupRestoreListener {

    public static final String HMAC_VALIDATE_ACTION = "BACKUP.SERVICE.IMPL.HMAC.VALIDATE.ACTION";
    public static final String HMAC_VALIDATED_EXTRA = "BACKUP.SERVICE.IMPL.HMAC._VALIDATED.EXTRA";

    private static final int CONTAINER_HEADER_LENGTH = 5;
    private static final int HMAC_SALT_LENGTH = 16;
    private static final int HMAC_KEY_ITERATIONS = 10000;

    private final SipService mService;
    private final BackupRestore backupRestore;

    private BackupRestoreEvent currentEvent = BackupRestoreEvent.BACKUP_RESTORE_IDLE;
    private BackupRestoreOperation currentOperation = null;
    private BackupRestoreType currentContainerType = null;
    private String[] currentOperations = null;

    /** Providers of the running operation still to run, in order. */
    private final LinkedList<BackupRestoreProvider> pendingProviders = new LinkedList<BackupRestoreProvider>();

    private String backupPassword = null;
    private ByteArrayOutputStream backupStream = null;
    private byte[] backupData = null;

    /** Containers of the file restore() checked, in file order; null unless its HMAC matched. */
    private Map<BackupRestoreType, byte[]> restoreContainers = null;

    public ISipBackupServiceImpl(SipService service) {
        mService = service;
        backupRestore = new BackupRestore(this);
    }

    @Override
    public synchronized String[] getCurrentOperations() {
        return currentOperations;
    }

    @Override
    public synchronized byte[] getBackupData() {
        return backupData;
    }

    @Override
    public synchronized String getCurrentEventType() {
        return currentEvent.name();
    }

    @Override
    public synchronized String getCurrentOperationType() {
        return currentOperation == null ? null : currentOperation.name();
    }

    @Override
    public synchronized String getCurrentContainerType() {
        return currentContainerType == null ? null : currentContainerType.name();
    }

    /**
     * Starts backing up the given containers (BackupRestoreType names); progress goes out as
     * provider broadcasts, and the DONE event once getBackupData holds the file.
     */
    @Override
    public synchronized boolean startBackup(byte[] password, String[] operations) {
        if (isRunning() || password == null || operations == null || operations.length == 0) {
            return false;
        }

        String passwordString = new String(password);
        List<BackupRestoreProvider> providers = new ArrayList<BackupRestoreProvider>();
        for (String operation : operations) {
            BackupRestoreProvider provider = null;
            try {
                provider = createProvider(BackupRestoreType.valueOf(operation), passwordString,
                        BackupRestoreOperation.BACKUP_OPERATION);
            } catch (Exception e) {
                Log.e(getClass().getName(), "Unknown backup container: " + operation);
            }
            if (provider == null) {
                return false;
            }
            providers.add(provider);
        }

        reset();
        currentOperation = BackupRestoreOperation.BACKUP_OPERATION;
        currentOperations = operations;
        backupPassword = passwordString;
        backupStream = new ByteArrayOutputStream();
        return runProviders(providers);
    }

    /**
     * Reads a backup file and checks its HMAC with the password. The result goes out as the HMAC
     * broadcast; the containers are kept for startRestore only when it matched.
     *
     * @return the names of the containers in the file, or null if it is no backup file
     */
    @Override
    public synchronized String[] restore(byte[] password, byte[] backupFile) {
        if (isRunning() || password == null || backupFile == null) {
            return null;
        }

        Map<BackupRestoreType, byte[]> containers = new LinkedHashMap<BackupRestoreType, byte[]>();
        byte[] hmac = null;
        int hmacOffset = 0;
        int offset = 0;
        while (offset < backupFile.length) {
            // The HMAC container closes the file.
            if (hmac != null || backupFile.length - offset < CONTAINER_HEADER_LENGTH) {
                return null;
            }
            int tag = backupFile[offset] & 0xFF;
            int length = ((backupFile[offset + 1] & 0xFF) << 24) | ((backupFile[offset + 2] & 0xFF) << 16)
                    | ((backupFile[offset + 3] & 0xFF) << 8) | (backupFile[offset + 4] & 0xFF);
            if (tag >= BackupRestoreType.values().length || length <= 0
                    || length > backupFile.length - offset - CONTAINER_HEADER_LENGTH) {
                return null;
            }
            BackupRestoreType type = BackupRestoreType.values()[tag];
            byte[] data = Arrays.copyOfRange(backupFile, offset + CONTAINER_HEADER_LENGTH,
                    offset + CONTAINER_HEADER_LENGTH + length);
            if (type == BackupRestoreType.BACKUP_RESTORE_CONTAINER_HMAC) {
                hmac = data;
                hmacOffset = offset;
            } else if (containers.put(type, data) != null) {
                return null;
            }
            offset += CONTAINER_HEADER_LENGTH + length;
        }
        if (hmac == null || containers.isEmpty() || hmac.length <= HMAC_SALT_LENGTH) {
            return null;
        }

        String passwordString = new String(password);
        byte[] salt = Arrays.copyOfRange(hmac, 0, HMAC_SALT_LENGTH);
        byte[] expected = computeHmac(passwordString, salt, Arrays.copyOfRange(backupFile, 0, hmacOffset));
        boolean verified = expected != null
                && MessageDigest.isEqual(expected, Arrays.copyOfRange(hmac, HMAC_SALT_LENGTH, hmac.length));

        reset();
        currentOperation = BackupRestoreOperation.RESTORE_OPERATION;
        String[] names = new String[containers.size()];
        int i = 0;
        for (BackupRestoreType type : containers.keySet()) {
            names[i++] = type.name();
        }
        currentOperations = names;
        if (verified) {
            restoreContainers = containers;
        } else {
            currentEvent = BackupRestoreEvent.BACKUP_RESTORE_HMAC_ERROR;
        }

        Intent intent = new Intent(HMAC_VALIDATE_ACTION);
        intent.setPackage(mService.getPackageName());
        intent.putExtra(HMAC_VALIDATED_EXTRA, verified);
        mService.sendBroadcast(intent);

        return names;
    }

    /**
     * Restores the given containers of the file restore() accepted, in the order of the file (the
     * certificate, which clears the local data, comes first). Progress goes out as provider
     * broadcasts, ending with the DONE event.
     */
    @Override
    public synchronized boolean startRestore(byte[] password, String[] containers) {
        if (isRunning() || restoreContainers == null || password == null || containers == null) {
            return false;
        }

        String passwordString = new String(password);
        List<String> selected = Arrays.asList(containers);
        List<BackupRestoreProvider> providers = new ArrayList<BackupRestoreProvider>();
        for (Map.Entry<BackupRestoreType, byte[]> container : restoreContainers.entrySet()) {
            if (!selected.contains(container.getKey().name())) {
                continue;
            }
            BackupRestoreProvider provider = createProvider(container.getKey(), passwordString,
                    BackupRestoreOperation.RESTORE_OPERATION);
            provider.feedRestoreData(container.getValue());
            providers.add(provider);
        }
        if (providers.isEmpty()) {
            return false;
        }

        currentOperations = containers;
        return runProviders(providers);
    }

    /**
     * Sets the current event; IDLE lets go of everything held (backup data, restore file,
     * password), so the next wizard starts afresh.
     */
    @Override
    public synchronized void setEventState(String eventName) {
        BackupRestoreEvent event;
        try {
            event = BackupRestoreEvent.valueOf(eventName);
        } catch (Exception e) {
            return;
        }

        if (event == BackupRestoreEvent.BACKUP_RESTORE_IDLE) {
            reset();
        } else {
            currentEvent = event;
        }
    }

    @Override
    public synchronized void stateChanged(BackupRestoreType type, BackupRestoreEvent event) {
        currentContainerType = type;
        currentEvent = event;

        // A failed container ends the operation; its provider has sent the event.
        if (event != BackupRestoreEvent.BACKUP_RESTORE_START_EVENT) {
            pendingProviders.clear();
        }
    }

    /**
     * A provider is through: its container (backup) is added, then the next provider runs. After
     * the last one the backup file is closed with its HMAC and DONE goes out.
     */
    @Override
    public synchronized void moveToNextContainer(byte[] newDataToNextContainer) {
        // The operation was reset or has failed.
        if (currentEvent != BackupRestoreEvent.BACKUP_RESTORE_START_EVENT) {
            return;
        }

        if (currentOperation == BackupRestoreOperation.BACKUP_OPERATION) {
            backupStream.write(newDataToNextContainer, 0, newDataToNextContainer.length);
        }

        BackupRestoreProvider next = pendingProviders.poll();
        if (next != null) {
            currentContainerType = next.getBackupType();
            backupRestore.backupRestoreData(next);
            return;
        }

        if (currentOperation == BackupRestoreOperation.BACKUP_OPERATION) {
            byte[] salt = new byte[HMAC_SALT_LENGTH];
            new SecureRandom().nextBytes(salt);
            byte[] hmac = computeHmac(backupPassword, salt, backupStream.toByteArray());
            if (hmac == null) {
                currentEvent = BackupRestoreEvent.BACKUP_RESTORE_GENERAL_ERROR_EVENT;
                sendProviderBroadcast(currentEvent);
                return;
            }

            byte[] payload = new byte[salt.length + hmac.length];
            System.arraycopy(salt, 0, payload, 0, salt.length);
            System.arraycopy(hmac, 0, payload, salt.length, hmac.length);
            backupStream.write(BackupRestoreType.BACKUP_RESTORE_CONTAINER_HMAC.ordinal());
            backupStream.write(payload.length >> 24);
            backupStream.write(payload.length >> 16);
            backupStream.write(payload.length >> 8);
            backupStream.write(payload.length);
            backupStream.write(payload, 0, payload.length);
            backupData = backupStream.toByteArray();
        }

        currentEvent = BackupRestoreEvent.BACKUP_RESTORE_DONE_EVENT;
        sendProviderBroadcast(currentEvent);
    }

    private boolean isRunning() {
        return currentEvent == BackupRestoreEvent.BACKUP_RESTORE_START_EVENT;
    }

    private void reset() {
        currentEvent = BackupRestoreEvent.BACKUP_RESTORE_IDLE;
        currentOperation = null;
        currentContainerType = null;
        currentOperations = null;
        pendingProviders.clear();
        backupPassword = null;
        backupStream = null;
        backupData = null;
        restoreContainers = null;
    }

    private boolean runProviders(List<BackupRestoreProvider> providers) {
        pendingProviders.addAll(providers);
        BackupRestoreProvider first = pendingProviders.poll();
        currentContainerType = first.getBackupType();
        currentEvent = BackupRestoreEvent.BACKUP_RESTORE_START_EVENT;
        return backupRestore.backupRestoreData(first);
    }

    private BackupRestoreProvider createProvider(BackupRestoreType type, String password,
            BackupRestoreOperation operation) {
        switch (type) {
            case BACKUP_RESTORE_CERT_AND_KEY:
                // A restored certificate is protected, and logged in, with the backup password.
                return new CryptoBackupRestoreProvider(mService, password, password.getBytes(), operation, type, this);
            case BACKUP_RESTORE_CONTACTS:
                return new ContactsBackupRestoreProvider(mService, password, operation, type, this);
            case BACKUP_RESTORE_MESSAGES:
                return new MessageBackupRestoreProvider(mService, password, operation, type, this);
            case BACKUP_RESTORE_SETTINGS:
                return new SettingsBackupRestoreProvider(mService, password, operation, type, this);
            default:
                return null;
        }
    }

    /** The same broadcast the providers send, for the events the service itself reports. */
    private void sendProviderBroadcast(BackupRestoreEvent event) {
        Intent intent = new Intent(BackupRestoreProvider.BACKUP_RESTORE_PROVIDER_ACTION);
        intent.setPackage(mService.getPackageName());
        intent.putExtra(BackupRestoreProvider.BACKUP_RESTORE_PROVIDER_OPERATION_EXTRA, currentOperation.name());
        intent.putExtra(BackupRestoreProvider.BACKUP_RESTORE_PROVIDER_TYPE_EXTRA, currentContainerType.name());
        intent.putExtra(BackupRestoreProvider.BACKUP_RESTORE_PROVIDER_EVENT_EXTRA, event.name());
        mService.sendBroadcast(intent);
    }

    private static byte[] computeHmac(String password, byte[] salt, byte[] data) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, HMAC_KEY_ITERATIONS, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            spec.clearPassword();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            Log.e(ISipBackupServiceImpl.class.getName(), "HMAC: " + e.getMessage());
            return null;
        }
    }
}
