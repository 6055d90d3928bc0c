package com.bridenix.connectivitymanager;

/**
 * Told when the registration of the user's account changes. The status is
 * AccountConnectivity's profile state: 1 signed in, 2 signed out.
 */
public interface IAccountConnectivity {

    void accountStatusChanged(String accountUri, int status);
}
