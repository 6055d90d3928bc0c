package com.bridenix.utils;

import android.content.Context;
import android.text.format.DateUtils;

public final class DateUtil {

	private DateUtil() {
	}

	/**
	 * "5 minutes ago", "Yesterday", ... for a time in epoch milliseconds. Returns "" for an unknown
	 * time (&lt;= 0), which callers show as offline / never.
	 */
	public static String getTimeAgo(Context context, long epochMs) {
		if (epochMs <= 0) {
			return "";
		}
		long now = System.currentTimeMillis();
		return DateUtils.getRelativeTimeSpanString(Math.min(epochMs, now), now, DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
