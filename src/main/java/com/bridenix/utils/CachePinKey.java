package com.bridenix.utils;

import android.content.Context;

import com.bridenix.settings.SettingsManager;

import java.security.SecureRandom;

/**
 * The key material for the cached PIN: 16 random bytes made on first use and kept in the settings
 * store, so that the same key comes back on every run.
 */
public class CachePinKey {

    private static final int KEY_LENGTH = 16;

    public static synchronized byte[] getCachePinKey(Context context) {
        byte[] key = SettingsManager.getCachePinRnd(context);
        if (key == null || key.length == 0) {
            key = new byte[KEY_LENGTH];
            new SecureRandom().nextBytes(key);
            SettingsManager.setCachePinRnd(key, context);
        }
        return key;
    }
}
