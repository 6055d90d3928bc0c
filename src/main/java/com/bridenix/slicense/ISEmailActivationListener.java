package com.bridenix.slicense;

/**
 * Told once the user's e-mail address has been confirmed, with the enrolment data kept for it.
 */
public interface ISEmailActivationListener {

    void onEmailActivated(String userEmail, String userSerial, String userSecret, String licenseCode);
}
