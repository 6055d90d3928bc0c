package com.bridenix.ui.settings;

/**
 * SettingsListener calls both methods for each broadcast, onFileSelected first.
 */
public interface ISettingsChanged {

    /**
     * Called when encryption certificate file selected
     *
     * @param certFileData
     */
    void onFileSelected(byte[] certFileData);

    /**
     * Called when encryption type file selected
     *
     * @param encryptionType
     */
    void onEncryptionSelected(String encryptionType);
}
