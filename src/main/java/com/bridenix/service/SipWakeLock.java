package com.bridenix.service;

import android.os.PowerManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Partial wake lock held while any queued executor task is pending: each task acquires it with
 * itself as token and releases it when done; the lock is let go when no token is left.
 */
public class SipWakeLock {

    private final PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private final Set<Object> holders = new HashSet<Object>();

    public SipWakeLock(PowerManager powerManager) {
        this.powerManager = powerManager;
    }

    public synchronized void acquire(Object token) {
        holders.add(token);
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.bridenix:SipWakeLock");
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public synchronized void release(Object token) {
        holders.remove(token);
        if (holders.isEmpty() && wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /** Forgets every token and lets the lock go. */
    public synchronized void reset() {
        holders.clear();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
