package com.bridenix.service.firebase.util;

import com.bridenix.utils.Log;

/**
 * Diagnostic trace of the push handling, written to the log under one tag so that it reads as one
 * sequence.
 */
public class FirebaseServiceInspector {

    private static final String TAG = "FirebaseServiceInspector";

    public static void LOG_MESSAGE(String tag, String message) {
        Log.d(TAG, tag + ": " + message);
    }

    public static void ADD_EMPTY_LINE() {
        Log.d(TAG, " ");
    }
}
