package com.bridenix.ui.prefs;

import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * Preference Helper interface
 */
public interface IPreferenceHelper {

    /**
     * Get currently active preference screen
     *
     * @return the currently active preference screen
     */
    PreferenceScreen getPreferenceScreen();

    /**
     * Find a preference using its key
     *
     * @param key is the preference key to find
     * @return the found preference
     */
    Preference findPreference(CharSequence key);

    /**
     * Set string field summary
     *
     * @param key is the preference key to find
     */
    void setStringFieldSummary(String key);

    /**
     * Set preference screen sub panel
     * @param key is the key to find
     * @param fragment is the fragment class
     * @param backAction is the back action class
     * @param type is the type
     */
    void setPreferenceScreenSub(String key, Class<?> fragment, Class<?> backAction, int type);

    /**
     * Set the currently active preference screen
     * @param key is the key to find
     * @param type is the type
     */
    void setPreferenceScreenType(String key, int type);

    /**
     * Hide preference
     *
     * @param grpKey is the group key value
     * @param prefKey is the preference key value
     */
    void hidePreference(String grpKey, String prefKey);

}
