/*
 * Encrypts a local file for one contact, writes the ciphertext into the app's external files
 * folder, records it as a sent file message with its file info, and queues it for real-time
 * sending. The outcome is broadcast as a succeeded flag after every attempt. The constructor
 * points the upload engine at the service. Broadcast receiver registration is handed to the files
 * lifetime manager, which the service starts and stops through the two register methods.
 */
package com.bridenix.service.impl;

import android.content.Intent;

import com.bridenix.api.ISipFileService;
import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.database.message.MessageStruct;
import com.bridenix.file_transfer.engine.FileUploadEngine;
import com.bridenix.file_transfer.model.FileInfo;
import com.bridenix.sFileEncryption.SFileEncryption;
import com.bridenix.service.SipService;
import com.bridenix.service.impl.files.lifetime.FilesLifetimeManager;
import com.bridenix.ui.messages.receiver.FileEncryptionBR;
import com.bridenix.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * File-encryption part of the service.
 */
public class ISipFileServiceImpl extends ISipFileService.Stub {

    private final SipService mService;
    /**
     * Owns the broadcast receivers that the register and unregister methods switch on and off.
     */
    private final FilesLifetimeManager filesLifetimeManager;

    public ISipFileServiceImpl(SipService service) {
        mService = service;
        // uploads resolve and delete their files through this context
        FileUploadEngine.getInstance().setContext(service);
        filesLifetimeManager = new FilesLifetimeManager(service);
    }

    public void registerBroadcastReceivers() {
        filesLifetimeManager.registerBroadcastReceivers();
    }

    public void unregisterBroadcastReceivers() {
        filesLifetimeManager.unregisterBroadcastReceivers();
    }

    /**
     * Encrypts the file for the recipient (a conversation has one) into the app's external files
     * folder, stores its file message with an empty body and queues it; the conversation then
     * uploads it (FileEncryptionBR) and the body becomes the download token.
     */
    @Override
    public void encryptFile(String filePath, String[] recipients, String encryptedFileName, boolean deleteOriginal) {
        // Stays false if the contact is unknown, any step throws, or the message insert fails, so
        // the closing broadcast reports failure in those cases.
        boolean succeeded = false;
        try {
            DatabaseProvider databaseProvider = mService.getDatabaseProvider();
            // Only the first recipient is used, and an empty array throws here; the catch below
            // turns that into a failed broadcast.
            ContactStruct contact = databaseProvider.getContactsDBHelper().getContactWithUri(recipients[0]);
            File original = new File(filePath);
            // An unknown contact gives null, which skips writing, storing and deleting. The whole
            // file is read into memory before it is encrypted for the contact's certificate.
            byte[] encrypted = contact == null ? null : SFileEncryption.getInstance(mService)
                    .encrypt(Files.readAllBytes(original.toPath()), new byte[][]{contact.getCertificate()});
            if (encrypted != null) {
                try (FileOutputStream out = new FileOutputStream(new File(mService.getExternalFilesDir(null), encryptedFileName))) {
                    out.write(encrypted);
                }
                // Epoch seconds truncated to int; the same value is used for both message
                // timestamps and the queue entry.
                int now = (int) (System.currentTimeMillis() / 1000);
                MessageStruct message = new MessageStruct(MessageStruct.TYPE_SENT, contact.getId(), null, now, now,
                        MessageStruct.READ, MessageStruct.DELIVERY_STATUS_IN_PROGRESS);
                message.setContentType(MessageStruct.TYPE_FILE);
                int msgId = databaseProvider.getMessagesDBHelper().insertMessage(message);
                // A -1 id skips the file info and the queue entry. The encrypted file is already
                // written by then, and deleteOriginal is still honoured.
                if (msgId != -1) {
                    databaseProvider.getFileInfoDBHelper().insertFileInfo(
                            new FileInfo(msgId, original.getName(), encryptedFileName, original.length()));
                    mService.getMessagingService().addMessageToRTQueue(null, MessageStruct.TYPE_FILE, msgId, now,
                            contact.getUri(), ISipMessagingServiceImpl.ACCOUNT_ID);
                    succeeded = true;
                }
                if (deleteOriginal) {
                    original.delete();
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "encryptFile Exception for " + filePath, e);
        }

        // Reaches only this app's receivers because the package is set.
        Intent intent = new Intent(FileEncryptionBR.FILE_ENCRYPTION_ACTION);
        intent.setPackage(mService.getPackageName());
        intent.putExtra(FileEncryptionBR.FILE_ENCRYPTION_SUCCEEDED, succeeded);
        mService.sendBroadcast(intent);
    }
}
