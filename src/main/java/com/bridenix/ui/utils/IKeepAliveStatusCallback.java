package com.bridenix.ui.utils;

/**
 * Result of waking a contact up before a call: pending is true while a wake-up push is on its way
 * (the contact is called once it comes online), false when the call can go now.
 */
public interface IKeepAliveStatusCallback {
    void onKeepAliveStatus(boolean pending, String uri);
}
