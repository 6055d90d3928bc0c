package com.bridenix.httprequest;

/**
 * Receives the server's answer to a licence renewal.
 */
public interface RenewLicenseListener {

    void onRenewLicenseChecked(RenewLicenseResponse response);
}
