/*
 * Declares the HTTPS and licensing requests the service exposes, plus the Stub base class an
 * implementation extends. Every request method returns void and takes a callerName, so nothing
 * comes back through the return value; only getChain returns data directly, as raw bytes. Host
 * names and resources are passed as byte arrays, not Strings.
 */
package com.bridenix.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Service interface used in the app's own process. The Stub is the binder that SipService returns
 * from onBind; asInterface hands back the same object, since caller and service share the process.
 */
public interface ISipSSLProvider extends IInterface {
    byte[] getChain() throws RemoteException;
    void doHttpsGet(byte[] hostname, int port, byte[] resource, boolean verifyHostname, String callerName) throws RemoteException;
    void doHttpsPost(byte[] hostname, int port, byte[] resource, byte[] requestBody, boolean verifyHostname, String callerName) throws RemoteException;
    void doHttpsDel(byte[] hostname, int port, byte[] resource, boolean verifyHostname, String callerName) throws RemoteException;
    void checkPaymentCode(String paymentCode, String email, String callerName) throws RemoteException;
    void sendCSRs(byte[] csr, String licenseCode, String callerName) throws RemoteException;
    void renewLicense(String paymentCode, String userSerial, String callerName) throws RemoteException;
    void checkEmail(String userSerial, String userSecret, String callerName) throws RemoteException;

    abstract class Stub extends Binder implements ISipSSLProvider {

        public Stub() {
            super();
            // Registers this object under the interface's class name, so that queryLocalInterface
            // on it returns this object; without this call asInterface would return null even in
            // the same process.
            attachInterface(this, ISipSSLProvider.class.getName());
        }

        public static ISipSSLProvider asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from another process has no local interface, so asInterface returns null
            // there rather than building a proxy; a local object of some other type also gives
            // null.
            IInterface local = obj.queryLocalInterface(ISipSSLProvider.class.getName());
            return local instanceof ISipSSLProvider ? (ISipSSLProvider) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
