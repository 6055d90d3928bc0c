package com.bridenix.service.impl;

import com.bridenix.api.ISipFileService;
import com.bridenix.service.SipService;

/**
 * File-encryption part of the service.
 */
public class ISipFileServiceImpl extends ISipFileService.Stub {

    private final SipService mService;

    public ISipFileServiceImpl(SipService service) {
        mService = service;
    }

    // The decrypted-files lifetime (FilesLifetimeManager) is registered here by the file
    // encryption issue, which brings the SFileEncryption it needs.
    public void registerBroadcastReceivers() {
    }

    public void unregisterBroadcastReceivers() {
    }

    @Override
    public void encryptFile(String filePath, String[] recipients, String encryptedFileName, boolean deleteOriginal) {
        throw new UnsupportedOperationException("File encryption is written by the file-encryption issue");
    }
}
