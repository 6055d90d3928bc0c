/*
 * Account, login and certificate contract of the service: PIN cache encryption, session login
 * state, certificate field extraction and selection, CSR and PKCS#12 building, and adding,
 * removing or re-registering SIP accounts. Binary data travels as byte arrays in both directions.
 * Certificate selection is index-based: getNumberOfCertificates gives the count, getCNAt,
 * getSerialAt and getIssuerAt read one entry by index, and selectCertificate picks one by its CN.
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
public interface ISipUserAccountService extends IInterface {
    /**
     * Every buffer is paired with its own length argument, so the length used can differ from the
     * array size; decryptCachePin takes the same parameter layout.
     */
    byte[] encryptCachePin(byte[] pinCodeEncrypt, int pinCodeEncryptLen, byte[] iv, int ivLen, byte[] salt, int saltLen) throws RemoteException;
    byte[] decryptCachePin(byte[] pinCodeEncrypt, int pinCodeEncryptLen, byte[] iv, int ivLen, byte[] salt, int saltLen) throws RemoteException;
    int getOnlineState() throws RemoteException;
    void unregisterAccounts() throws RemoteException;
    byte[] getRequest(byte[] certificate, byte[] privateKeyDER, byte[] csrKeyData, byte[] commonName) throws RemoteException;
    /**
     * sta is an array, and in the same process the callee works on the caller's own array object,
     * so any values written into it are seen by the caller.
     */
    byte[] employCertificate(byte[] certificate, byte[] data2sign, byte[] bInSuite, int[] sta) throws RemoteException;
    byte[] getSerialFromCertificate(byte[] phData) throws RemoteException;
    byte[] getSerialFromDN(byte[] phData) throws RemoteException;
    byte[] getCNFromCertificate(byte[] pData) throws RemoteException;
    byte[] getMailFromCertificate(byte[] phData) throws RemoteException;
    int isSessionLogged() throws RemoteException;
    byte[] getLoggedCertificate() throws RemoteException;
    int Logout() throws RemoteException;
    /**
     * Credentials and key data are passed as raw bytes and the outcome comes back as an int;
     * isSessionLogged and getRemainingTries also report as ints.
     */
    int Login(byte[] phuserID, byte[] phpassword, byte[] phKeyData) throws RemoteException;
    void addDefaultAccount() throws RemoteException;
    void setAccountName(String aAccountName) throws RemoteException;
    void addAllAccounts() throws RemoteException;
    void removeAllAccounts() throws RemoteException;
    void reAddAllAccounts() throws RemoteException;
    void setAccountRegistration(int accountId, int renew) throws RemoteException;
    /**
     * Returns a SipProfileState, the same row type that SipProfile.ACCOUNT_STATUS_URI serves.
     */
    SipProfileState getSipProfileState(int accountId) throws RemoteException;
    byte[] getPrivateKey() throws RemoteException;
    byte[] createP12FromCertAndKey(byte[] pCertificate, byte[] pPrivateKey, byte[] pTemporaryPassPhrase2Use) throws RemoteException;
    byte[] getChain() throws RemoteException;
    int getNumberOfCertificates() throws RemoteException;
    String getCNAt(int index) throws RemoteException;
    String getSerialAt(int index) throws RemoteException;
    String getIssuerAt(int index) throws RemoteException;
    int selectCertificate(String CN) throws RemoteException;
    byte[] getEncryptedCSRKey(byte[] buffer) throws RemoteException;
    void destroyCSRKey() throws RemoteException;
    int getRemainingTries() throws RemoteException;

    abstract class Stub extends Binder implements ISipUserAccountService {

        public Stub() {
            super();
            // Registers this object under the interface's class name so asInterface can find it
            // through queryLocalInterface.
            attachInterface(this, ISipUserAccountService.class.getName());
        }

        public static ISipUserAccountService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Null for a binder from another process or for a local object of another type.
            IInterface local = obj.queryLocalInterface(ISipUserAccountService.class.getName());
            return local instanceof ISipUserAccountService ? (ISipUserAccountService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
