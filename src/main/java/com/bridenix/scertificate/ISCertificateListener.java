package com.bridenix.scertificate;

/**
 * Follows a certificate creation of SCertificateManager. Calls may come off the UI thread.
 */
public interface ISCertificateListener {

    enum CERTIFICATE_STATUS {
        OK,
        /** The key, request or PKCS#12 could not be made here, or the server was not reached. */
        LOCAL_ERROR,
        /** The server refused the request. */
        SERVER_ERROR
    }

    /** p12 is the new PKCS#12, protected by pin; null unless status is OK. */
    void onCertificateCreated(CERTIFICATE_STATUS status, byte[] p12, String pin);

    void onAskForPin(ISPinProviderListener pinListener);

    void onInvalidPin(ISPinProviderListener pinListener);

    /** The request and its key (encrypted with the PIN) are made; they are enough to resume. */
    void onCreateCertificateStarted(byte[] csr, byte[] key);
}
