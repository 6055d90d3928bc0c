/*
 * Callback told when the SIP service becomes reachable or goes away.
 */
package com.bridenix.serviceProvider;

public interface IServiceConnectivityChangedListener {

    void onServiceConnectionChanged(boolean connected);
}
