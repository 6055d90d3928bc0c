package com.bridenix.utils;

public final class StringUtil {

	private StringUtil() {
	}

	/** True for null or "". */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/** True if any of the values is empty (or no values are given). */
	public static boolean areEmpty(String... values) {
		if (values == null || values.length == 0) {
			return true;
		}
		for (String value : values) {
			if (isEmpty(value)) {
				return true;
			}
		}
		return false;
	}
}
