/*
 * Stand-in for the maker's native engine libt4m (see README, "What stubs/ stands in for"):
 * the SWIG-style class of engine calls the app uses (conference bridge and video windows).
 * Plain: no audio or video flows here; the calls are accepted (0) and remembered.
 */
package org.libt4m.t4m;

public class t4m {

    private static boolean loopback;
    private static Object captureWindow;

    /** Connects conference port source to sink; (0, 0) is the audio loopback test. */
    public static synchronized int conf_connect(int source, int sink) {
        if (source == 0 && sink == 0) {
            loopback = true;
        }
        return 0;
    }

    public static synchronized int conf_disconnect(int source, int sink) {
        if (source == 0 && sink == 0) {
            loopback = false;
        }
        return 0;
    }

    public static int vid_set_android_renderer(int callId, Object window) {
        return 0;
    }

    public static synchronized int vid_set_android_capturer(Object window) {
        captureWindow = window;
        return 0;
    }
}
