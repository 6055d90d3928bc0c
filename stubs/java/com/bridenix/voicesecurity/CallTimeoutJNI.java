/*
 * Stand-in for the maker's native engine libt4m (see README, "What stubs/ stands in for"):
 * the engine's end-of-call timeout. The app registers its ICallTimeout with the method name
 * and JNI descriptor the native code would look up ("callTimeout", "(I)I"); the engine calls it
 * when a call has to be ended (here only when a test fires T4MNetwork.callTimeout).
 */
package com.bridenix.voicesecurity;

import java.nio.charset.StandardCharsets;

public final class CallTimeoutJNI {

    private static ICallTimeout callback;

    private CallTimeoutJNI() {
    }

    /** 0 when the callback was registered; non-zero when name/descriptor name no such method. */
    public static synchronized int registerEndCallCallback(ICallTimeout cb, byte[] name, int nameLen, byte[] sig, int sigLen) {
        if (cb == null || name == null || sig == null
                || !"callTimeout".equals(new String(name, 0, nameLen, StandardCharsets.US_ASCII))
                || !"(I)I".equals(new String(sig, 0, sigLen, StandardCharsets.US_ASCII))) {
            return 1;
        }
        callback = cb;
        return 0;
    }

    public static synchronized int releaseInstance() {
        callback = null;
        return 0;
    }

    /** The engine's side: ends the call of accountId through the registered callback. */
    public static int fire(int accountId) {
        ICallTimeout cb;
        synchronized (CallTimeoutJNI.class) {
            cb = callback;
        }
        return cb == null ? -1 : cb.callTimeout(accountId);
    }
}
