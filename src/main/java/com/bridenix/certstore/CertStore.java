package com.bridenix.certstore;

import android.content.Context;

import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.database.contacts.ContactsDatabaseHelper;
import com.bridenix.service.SipService;

import java.util.HashMap;
import java.util.Map;

/**
 * The contacts' certificates, by contact URI, as the contacts table holds them. A call to a
 * contact needs the contact's certificate for the key exchange.
 */
public class CertStore {

    private static CertStore instance = null;

    private final ContactsDatabaseHelper contactsDBHelper;
    private final Map<String, byte[]> certificates = new HashMap<String, byte[]>();

    private CertStore(Context context) {
        DatabaseProvider databaseProvider = context instanceof SipService
                ? ((SipService) context).getDatabaseProvider() : new DatabaseProvider(context);
        contactsDBHelper = databaseProvider.getContactsDBHelper();
    }

    /**
     * The store, made on the first call with a context; a null context returns the existing one.
     */
    public static synchronized CertStore getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new CertStore(context);
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }

    /**
     * Loads the certificates of all stored contacts.
     */
    public synchronized void addCertificatesToStore() {
        certificates.clear();
        for (ContactStruct contact : contactsDBHelper.getAllContacts()) {
            if (contact.getCertificate() != null) {
                certificates.put(contact.getUri(), contact.getCertificate());
            }
        }
    }

    /**
     * The certificate of the contact with this URI, read from the contacts table so that a
     * contact added or removed since the store was loaded counts; null when there is none.
     */
    public synchronized byte[] getCertificate(String uri) {
        byte[] certificate = contactsDBHelper.getCertificate(uri);
        if (certificate == null) {
            certificates.remove(uri);
        } else {
            certificates.put(uri, certificate);
        }
        return certificate;
    }
}
