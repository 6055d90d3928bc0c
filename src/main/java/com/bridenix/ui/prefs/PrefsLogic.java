/*
 * Defines an intent extra key and integer type codes for preference screens, grouped in blocks of
 * twenty per area (media 0, network 20, calls 40, UI 60), with sub-screens numbered after their
 * area's base.
 */
package com.bridenix.ui.prefs;

/**
 * Preference logic
 */
public class PrefsLogic {

    public static final String EXTRA_PREFERENCE_TYPE	= "preference_type";

    public static final int TYPE_MEDIA 					= 0;
    public static final int TYPE_MEDIA_BAND_TYPE		= 1;
    public static final int TYPE_MEDIA_TROUBLESHOOT		= 2;

    public static final int TYPE_NETWORK 				= 20;
    public static final int TYPE_NETWORK_KEEP_ALIVE 	= 21;
    public static final int TYPE_NETWORK_SECURE 		= 22;
    public static final int TYPE_NETWORK_SIP_PROTOCOL 	= 23;

    public static final int TYPE_CALLS					= 40;

    public static final int TYPE_UI						= 60;
}
