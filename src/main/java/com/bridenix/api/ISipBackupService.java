package com.bridenix.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Service interface used in the app's own process. The Stub is the binder that SipService returns
 * from onBind; asInterface hands back the same object, since caller and service share the process.
 */
public interface ISipBackupService extends IInterface {
    String[] getCurrentOperations() throws RemoteException;
    byte[] getBackupData() throws RemoteException;
    String getCurrentEventType() throws RemoteException;
    String getCurrentOperationType() throws RemoteException;
    String getCurrentContainerType() throws RemoteException;
    boolean startBackup(byte[] password, String[] operations) throws RemoteException;
    String[] restore(byte[] password, byte[] backupFile) throws RemoteException;
    /** Restores the named containers of the file last checked by restore(). */
    boolean startRestore(byte[] password, String[] containers) throws RemoteException;
    void setEventState(String eventName) throws RemoteException;

    abstract class Stub extends Binder implements ISipBackupService {

        public Stub() {
            super();
            attachInterface(this, ISipBackupService.class.getName());
        }

        public static ISipBackupService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(ISipBackupService.class.getName());
            return local instanceof ISipBackupService ? (ISipBackupService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
