package com.bridenix.models;

import android.content.Context;
import android.os.Bundle;

/**
 * Per-account call filters. The app has no filter rules, so no number is answered automatically.
 */
public class Filter {

    /**
     * The SIP code to answer an incoming call from this number with at once, or 0 to let it ring.
     */
    public static int isAutoAnswerNumber(Context context, long accountId, String number, Bundle callExtras) {
        return 0;
    }
}
