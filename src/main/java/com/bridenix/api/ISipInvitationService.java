package com.bridenix.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Service interface used in the app's own process. The Stub is the binder that SipService returns
 * from onBind; asInterface hands back the same object, since caller and service share the process.
 */
public interface ISipInvitationService extends IInterface {

    abstract class Stub extends Binder implements ISipInvitationService {

        public Stub() {
            super();
            attachInterface(this, ISipInvitationService.class.getName());
        }

        public static ISipInvitationService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(ISipInvitationService.class.getName());
            return local instanceof ISipInvitationService ? (ISipInvitationService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
