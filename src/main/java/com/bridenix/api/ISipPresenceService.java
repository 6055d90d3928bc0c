package com.bridenix.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Service interface used in the app's own process. The Stub is the binder that SipService returns
 * from onBind; asInterface hands back the same object, since caller and service share the process.
 */
public interface ISipPresenceService extends IInterface {
    int addBuddyForPresenceStatus(String buddyUri) throws RemoteException;
    void removeBuddyForPresenceStatus(String buddyUri) throws RemoteException;
    void startMonitoring() throws RemoteException;
    void stopMonitoring() throws RemoteException;
    void resetBuddiesStatus() throws RemoteException;
    boolean getBuddyStatus(String buddyUri) throws RemoteException;
    String getLastSeen(String userUri) throws RemoteException;

    abstract class Stub extends Binder implements ISipPresenceService {

        public Stub() {
            super();
            attachInterface(this, ISipPresenceService.class.getName());
        }

        public static ISipPresenceService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(ISipPresenceService.class.getName());
            return local instanceof ISipPresenceService ? (ISipPresenceService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
