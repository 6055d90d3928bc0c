package com.bridenix.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Service interface used in the app's own process. The Stub is the binder that SipService returns
 * from onBind; asInterface hands back the same object, since caller and service share the process.
 */
public interface ISipMessagingService extends IInterface {
    void setIgnoredUserForMessagesLifetimeCheck(int contactId, String contactUri) throws RemoteException;
    void createMessage(String text, int type, int contactId) throws RemoteException;
    void addMessageToRTQueue(byte[] encrypted, int contentType, int msgId, int dateCreatedSec, String uri, long accId) throws RemoteException;

    abstract class Stub extends Binder implements ISipMessagingService {

        public Stub() {
            super();
            attachInterface(this, ISipMessagingService.class.getName());
        }

        public static ISipMessagingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(ISipMessagingService.class.getName());
            return local instanceof ISipMessagingService ? (ISipMessagingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
