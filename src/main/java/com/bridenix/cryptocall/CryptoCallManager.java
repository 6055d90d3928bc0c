package com.bridenix.cryptocall;

import android.content.Context;

/**
 * Lives while the SIP stack runs: SipService makes it when the stack starts and releases it when
 * the stack stops.
 */
public class CryptoCallManager {

    private static CryptoCallManager instance = null;

    private final Context context;

    private CryptoCallManager(Context context) {
        this.context = context;
    }

    public static synchronized CryptoCallManager getInstance(Context context) {
        if (instance == null) {
            instance = new CryptoCallManager(context);
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }
}
