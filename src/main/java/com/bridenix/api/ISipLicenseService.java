package com.bridenix.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Service interface used in the app's own process. The Stub is the binder that SipService returns
 * from onBind; asInterface hands back the same object, since caller and service share the process.
 */
public interface ISipLicenseService extends IInterface {

    abstract class Stub extends Binder implements ISipLicenseService {

        public Stub() {
            super();
            attachInterface(this, ISipLicenseService.class.getName());
        }

        public static ISipLicenseService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(ISipLicenseService.class.getName());
            return local instanceof ISipLicenseService ? (ISipLicenseService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
