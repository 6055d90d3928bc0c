package com.bridenix.sip.utils;

/**
 * Reset of the plugins from other packages that DeviceStateReceiver asks for when a package is added or removed.
 * This app looks up no plugins from other packages, so nothing is cached and there is nothing to clear.
 */
public final class ExtraPlugins {

    private ExtraPlugins() {
    }

    public static void clearDynPlugins() {
    }
}
