package com.bridenix.sip.utils;

/**
 * Reset of the call handlers from other packages that DeviceStateReceiver asks for when a package is added or removed.
 * This app looks up no call handlers from other packages, so nothing is cached and there is nothing to clear.
 */
public final class CallHandlerPlugin {

    private CallHandlerPlugin() {
    }

    public static void clearAvailableCallHandlers() {
    }
}
