package com.bridenix.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public final class Receivers {

	/** Declared by the manifest with signature level, and held by the app. */
	private static final String NOT_EXPORTED_PERMISSION = "com.bridenix.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

	private Receivers() {
	}

	/**
	 * Registers an in-app receiver that other apps cannot reach: not exported from API 33; before
	 * that, only senders holding the app's signature permission are taken.
	 */
	public static void registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter, NOT_EXPORTED_PERMISSION, null);
		}
	}
}
