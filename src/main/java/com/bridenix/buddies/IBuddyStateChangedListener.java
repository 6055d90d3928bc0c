package com.bridenix.buddies;

public interface IBuddyStateChangedListener {

    /**
     * The uri is a buddy's, or "COM.BRIDENIX.BUDDIES.ALL.STATE.CHANGED" for every buddy at once.
     */
    void buddyStateChanged(String uri, boolean online);
}
