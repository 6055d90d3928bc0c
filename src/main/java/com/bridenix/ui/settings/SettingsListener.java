/*
 * Receives broadcasts that carry certificate bytes and an encryption type string, and passes both
 * to the ISettingsChanged callback given at construction. onReceive stops without calling anything
 * when the context, intent, extras bundle or callback is null. Otherwise it calls onFileSelected
 * and then onEncryptionSelected, in that order, on every broadcast.
 */
package com.bridenix.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SettingsListener extends BroadcastReceiver {

    public static final String SETTINGS_LISTENER_BR = "SETTINGS.LISTENER.IDENTIFIER.BR";
    public static final String SETTINGS_LISTENER_CERT_FILE_DATA = "SETTINGS.LISTENER.CERT.FILE.DATA";
    public static final String SETTINGS_LISTENER_ENCRYPTION_TYPE = "SETTINGS.LISTENER.ENCRYPTION.TYPE";

    private ISettingsChanged callback = null;

    public SettingsListener(ISettingsChanged callback){
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (context == null) {
            return;
        }

        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        if(callback == null){
            return;
        }

        byte[] certFileData = extras.getByteArray(SETTINGS_LISTENER_CERT_FILE_DATA);
        // A missing type extra arrives as the empty-string default, while a missing certificate
        // extra reaches onFileSelected as null.
        String type = extras.getString(SETTINGS_LISTENER_ENCRYPTION_TYPE, "");

        //Call the callback value for cert data and encryption with the value details
        callback.onFileSelected(certFileData);
        callback.onEncryptionSelected(type);
    }
}
