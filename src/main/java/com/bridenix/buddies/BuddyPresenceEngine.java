/*
 * Keeps one process-wide engine that registers a single BuddyListBR, through
 * Receivers.registerNotExported, for the buddy-state broadcast. The receiver calls
 * buddyStateChanged here, and this method passes each change on to every registered listener.
 * Screens add and remove themselves at any time.
 */
package com.bridenix.buddies;

import android.content.Context;
import android.content.IntentFilter;

import com.bridenix.utils.Receivers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the buddy presence broadcasts on to the screens that listen, on the main thread.
 */
public class BuddyPresenceEngine implements IBuddyStateChangedListener {

    private static BuddyPresenceEngine instance = null;

    /**
     * Copy-on-write, so the loop in buddyStateChanged iterates a snapshot, and a listener may
     * remove itself during its callback without a ConcurrentModificationException.
     */
    private final List<IBuddyStateChangedListener> listeners = new CopyOnWriteArrayList<IBuddyStateChangedListener>();

    private BuddyPresenceEngine(Context context) {
        IntentFilter filter = new IntentFilter(BuddyListBR.BUDDY_LIST_BR_IDENTIFIER);
        Receivers.registerNotExported(context, new BuddyListBR(this), filter);
    }

    public static synchronized BuddyPresenceEngine getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the registered receiver from holding an activity that
            // called first.
            instance = new BuddyPresenceEngine(context.getApplicationContext());
        }
        return instance;
    }

    public void addBuddyStateChangedListener(IBuddyStateChangedListener listener) {
        // Each listener is kept once, so a screen that adds itself twice is still called once per
        // change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeBuddyStateChangedListener(IBuddyStateChangedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void buddyStateChanged(String uri, boolean online) {
        for (IBuddyStateChangedListener listener : listeners) {
            listener.buddyStateChanged(uri, online);
        }
    }
}
