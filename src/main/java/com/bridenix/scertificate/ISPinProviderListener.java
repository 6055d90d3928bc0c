package com.bridenix.scertificate;

/**
 * Takes the PIN the user typed when certificate creation asks for it.
 */
public interface ISPinProviderListener {

    void onPinProvided(String pin);
}
