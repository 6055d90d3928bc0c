package com.bridenix.sip.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The service's own preferences (stack behaviour, locks, status-bar icon), kept in the default
 * shared preferences, and the network checks that decide whether the stack may run.
 */
public class PreferencesProviderWrapper {

    public static final String HAS_ALREADY_SETUP_SERVICE = "has_already_setup_service";
    public static final String HAS_BEEN_QUIT = "has_been_quit";

    private static final Map<String, Boolean> BOOLEAN_DEFAULTS = new HashMap<String, Boolean>();
    static {
        BOOLEAN_DEFAULTS.put(HAS_ALREADY_SETUP_SERVICE, false);
        BOOLEAN_DEFAULTS.put(HAS_BEEN_QUIT, false);
        BOOLEAN_DEFAULTS.put("use_soft_volume", false);
        BOOLEAN_DEFAULTS.put("support_multiple_calls", false);
        BOOLEAN_DEFAULTS.put("use_partial_wake_lock", false);
        BOOLEAN_DEFAULTS.put("lock_wifi_perfs", false);
        BOOLEAN_DEFAULTS.put("lock_wifi", true);
        BOOLEAN_DEFAULTS.put("icon_in_status_bar", true);
        BOOLEAN_DEFAULTS.put("icon_in_status_bar_nbr", false);
    }

    private final Context context;
    private final SharedPreferences prefs;

    public PreferencesProviderWrapper(Context aContext) {
        context = aContext;
        prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
    }

    /** The stored value, or the key's default (false for an unknown key). */
    public boolean getPreferenceBooleanValue(String key) {
        Boolean def = BOOLEAN_DEFAULTS.get(key);
        return getPreferenceBooleanValue(key, def != null && def);
    }

    public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** Incoming calls need a connected (or connecting) network of any kind. */
    public boolean isValidConnectionForIncoming() {
        return isNetworkUp();
    }

    public boolean isValidConnectionForOutgoing() {
        return isNetworkUp();
    }

    private boolean isNetworkUp() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        return ni != null && ni.isConnectedOrConnecting();
    }

    /** Writes every default and marks the service as set up. */
    public void resetAllDefaultValues() {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Boolean> e : BOOLEAN_DEFAULTS.entrySet()) {
            editor.putBoolean(e.getKey(), e.getValue());
        }
        editor.putBoolean(HAS_ALREADY_SETUP_SERVICE, true);
        editor.apply();
    }
}
