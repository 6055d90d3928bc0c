package com.bridenix.service.impl;

import com.bridenix.api.ISipConfiguration;
import com.bridenix.service.SipService;
import com.bridenix.sip.utils.PreferencesProviderWrapper;

/**
 * Binder returned for the action com.bridenix.service.SipConfiguration: the service and its
 * preferences, for configuration clients.
 */
public class ISipConfigurationImpl extends ISipConfiguration.Stub {

    private final SipService mService;
    private final PreferencesProviderWrapper mPrefs;

    public ISipConfigurationImpl(SipService service, PreferencesProviderWrapper prefs) {
        mService = service;
        mPrefs = prefs;
    }
}
