package com.bridenix.sip.utils;

/**
 * Build-wide choices of this distribution.
 */
public final class CustomDistribution {

    private CustomDistribution() {
    }

    /** False: a second call is refused with a message to the user rather than silently. */
    public static boolean forceNoMultipleCalls() {
        return false;
    }
}
