package com.bridenix.service.impl;

import com.bridenix.api.ISipBackupService;
import com.bridenix.service.SipService;

/**
 * Backup and restore part of the service. Its body (running the backup providers, containers,
 * HMAC check) is written by the backup issue.
 */
public class ISipBackupServiceImpl extends ISipBackupService.Stub {

    private final SipService mService;

    public ISipBackupServiceImpl(SipService service) {
        mService = service;
    }

    private static UnsupportedOperationException notYet() {
        return new UnsupportedOperationException("Backup and restore are written by the backup issue");
    }

    @Override
    public String[] getCurrentOperations() { throw notYet(); }

    @Override
    public byte[] getBackupData() { throw notYet(); }

    @Override
    public String getCurrentEventType() { throw notYet(); }

    @Override
    public String getCurrentOperationType() { throw notYet(); }

    @Override
    public String getCurrentContainerType() { throw notYet(); }

    @Override
    public boolean startBackup(byte[] password, String[] operations) { throw notYet(); }

    @Override
    public String[] restore(byte[] password, byte[] backupFile) { throw notYet(); }

    @Override
    public void setEventState(String eventName) { throw notYet(); }
}
