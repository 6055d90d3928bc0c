package com.bridenix.slicense;

/**
 * Told when the licence days of the user change; null when none are known.
 */
public interface ISLicenseListener {

    void onLicenseUpdated(SLicenseManager.SLicenseDays licenseDays);
}
