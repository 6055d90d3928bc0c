package com.bridenix.sip.utils;

/**
 * Reset of the phone capabilities that DeviceStateReceiver asks for when a package is added or removed.
 * This app looks up no phone capabilities, so nothing is cached and there is nothing to clear.
 */
public final class PhoneCapabilityTester {

    private PhoneCapabilityTester() {
    }

    public static void deinit() {
    }
}
