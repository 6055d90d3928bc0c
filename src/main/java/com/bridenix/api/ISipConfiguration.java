package com.bridenix.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Service interface used in the app's own process. The Stub is the binder that SipService returns
 * from onBind; asInterface hands back the same object, since caller and service share the process.
 */
public interface ISipConfiguration extends IInterface {

    abstract class Stub extends Binder implements ISipConfiguration {

        public Stub() {
            super();
            attachInterface(this, ISipConfiguration.class.getName());
        }

        public static ISipConfiguration asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(ISipConfiguration.class.getName());
            return local instanceof ISipConfiguration ? (ISipConfiguration) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
