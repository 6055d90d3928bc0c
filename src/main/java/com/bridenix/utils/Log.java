package com.bridenix.utils;

/**
 * Static logging front of the app over android.util.Log. eX is for lines that carry secrets
 * (passwords, PINs): they are written only when the tag {@link #SECRETS_TAG} is made loggable on
 * the device (adb shell setprop log.tag.T4M_SECRETS VERBOSE), never by default.
 */
public final class Log {

	public static final String SECRETS_TAG = "T4M_SECRETS";

	private Log() {
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable tr) {
		android.util.Log.d(tag, String.valueOf(msg), tr);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}

	public static void eX(String tag, String msg) {
		if (android.util.Log.isLoggable(SECRETS_TAG, android.util.Log.VERBOSE)) {
			android.util.Log.e(tag, String.valueOf(msg));
		}
	}
}
