package com.bridenix.service.impl;

import com.bridenix.api.ISipLicenseService;
import com.bridenix.httprequest.CheckLicense;
import com.bridenix.httprequest.CheckLicenseResponse;
import com.bridenix.httprequest.HttpRequestUtils.HTTP_REQUEST_STATUS;
import com.bridenix.httprequest.IHttpCheckLicenseListener;
import com.bridenix.service.SipService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.utils.Log;

/**
 * Licence monitoring: on each SIP start the licence days of the logged-in user are asked from the
 * server (/personal/t4mGetDays) with the user's serial and secret. A licence the server accepted
 * less than a day ago is not asked again unless forced.
 */
public class ISipLicenseServiceImpl extends ISipLicenseService.Stub implements IHttpCheckLicenseListener {

    private static final long RECHECK_PERIOD_MS = 24L * 60 * 60 * 1000;

    private final SipService mService;
    private long lastAcceptedCheck = 0;

    public ISipLicenseServiceImpl(SipService service) {
        mService = service;
    }

    /**
     * @param force true to ask the server even if it accepted the licence less than a day ago
     */
    public synchronized void startMonitoring(boolean force) {
        if (!force && lastAcceptedCheck != 0 && System.currentTimeMillis() - lastAcceptedCheck < RECHECK_PERIOD_MS) {
            return;
        }
        new CheckLicense(mService.getSSLProvider()).checkUserLicense(this,
                SettingsManager.getUserSerial(mService), SettingsManager.getUserSecret(mService));
    }

    @Override
    public synchronized void onLicenseChecked(CheckLicenseResponse response) {
        Log.e(getClass().getName(), "Licence check: " + response.getStatus()
                + (response.getStatus() == HTTP_REQUEST_STATUS.OK ? " loginDays=" + response.getLoginDays()
                + " renewDays=" + response.getRenewDays() + " warningDays=" + response.getWarningDays() : ""));
        lastAcceptedCheck = response.getStatus() == HTTP_REQUEST_STATUS.OK ? System.currentTimeMillis() : 0;
    }
}
