package com.bridenix.sFileEncryption;

import android.content.Context;

import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.smessage.SMessageJNI;

import java.io.File;
import java.util.ArrayList;

/**
 * Encrypts files (CMS, ".p7m") for the contacts chosen on the Files tab and keeps the folders of
 * encrypted and decrypted files; the decrypted folder holds one folder per received file message.
 */
public class SFileEncryption {

    private static SFileEncryption instance;

    private final Context context;
    private ArrayList<ContactStruct> receiversList = new ArrayList<>();

    public static synchronized SFileEncryption getInstance(Context context) {
        if (instance == null) {
            instance = new SFileEncryption(context.getApplicationContext());
        }
        return instance;
    }

    private SFileEncryption(Context context) {
        this.context = context;
    }

    public void setReceiversList(ArrayList<ContactStruct> receivers) {
        receiversList = receivers;
    }

    public ArrayList<ContactStruct> getReceiversList() {
        return receiversList;
    }

    public String getEncryptedFilesFolder() {
        return folder("encrypted");
    }

    public String getDecryptedFilesFolder() {
        return folder("decrypted");
    }

    /** CMS for the receivers' certificates (and the logged user); null when it cannot be made. */
    public byte[] encrypt(byte[] data, byte[][] certificates) {
        return SMessageJNI.encrypt(data, certificates);
    }

    public byte[] decrypt(byte[] cms) {
        return SMessageJNI.decrypt(cms);
    }

    private String folder(String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
