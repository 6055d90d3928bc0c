package com.bridenix.sip.utils;

import android.media.AudioManager;
import android.os.Build;

public final class Compatibility {

    private Compatibility() {
    }

    public static boolean isCompatible(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    /** Stream whose volume the in-call volume keys change. */
    public static int getInCallStream(boolean requestBluetooth) {
        if (requestBluetooth) {
            // AudioManager.STREAM_BLUETOOTH_SCO is hidden
            return 6;
        }
        return AudioManager.STREAM_VOICE_CALL;
    }
}
