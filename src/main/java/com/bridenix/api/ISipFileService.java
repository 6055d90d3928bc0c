package com.bridenix.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Service interface used in the app's own process. The Stub is the binder that SipService returns
 * from onBind; asInterface hands back the same object, since caller and service share the process.
 */
public interface ISipFileService extends IInterface {
    void encryptFile(String filePath, String[] recipients, String encryptedFileName, boolean deleteOriginal) throws RemoteException;

    abstract class Stub extends Binder implements ISipFileService {

        public Stub() {
            super();
            attachInterface(this, ISipFileService.class.getName());
        }

        public static ISipFileService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(ISipFileService.class.getName());
            return local instanceof ISipFileService ? (ISipFileService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
