/*
 * Static checks on user-entered values and file paths, and every one returns false for null
 * instead of throwing. Paths are compared by their lowercased suffix, license codes and serials by
 * one letters-digits-hyphen pattern, and the PIN and backup-password bounds are public constants
 * so callers can show the same limits.
 */
package com.bridenix.utils;

import android.util.Patterns;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

public final class Validator {

	public static final int PIN_MIN_LENGTH = 4;
	public static final int BACKUP_PASSWORD_MIN_LENGTH = 8;
	public static final int BACKUP_PASSWORD_MAX_LENGTH = 20;
	public static final String BACKUP_FILE_EXTENSION = ".t4m";

	/**
	 * Whole-string pattern of ASCII letters, digits and hyphens; the + rejects the empty string,
	 * and one other character anywhere fails matches().
	 */
	private static final Pattern CODE = Pattern.compile("[A-Za-z0-9\\-]+");
	/**
	 * Backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe or any
	 * control character; used with find(), so a single occurrence rejects the name.
	 */
	private static final Pattern FILE_NAME_FORBIDDEN = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");

	private Validator() {
	}

	public static boolean validatePKCS12Extension(String path) {
		if (path == null) {
			return false;
		}
		// Locale.ROOT keeps lowercasing independent of the device language, so "KEY.P12" passes on
		// every device.
		String lower = path.toLowerCase(Locale.ROOT);
		return lower.endsWith(".p12") || lower.endsWith(".pfx");
	}

	public static boolean validateBackupFileExtension(String path) {
		return path != null && path.toLowerCase(Locale.ROOT).endsWith(BACKUP_FILE_EXTENSION);
	}

	/** The last path element must be a usable file name (not empty, not only dots, no reserved characters). */
	public static boolean validateFileName(String fullPath) {
		if (fullPath == null) {
			return false;
		}
		// Only the last path element is checked, so separators in the directory part never trip
		// the forbidden-character test.
		String name = new File(fullPath).getName();
		// Rejects blank names and names made only of dots and spaces, such as ".." or " . ".
		if (name.trim().length() == 0 || name.replace(".", "").trim().length() == 0) {
			return false;
		}
		int dot = name.lastIndexOf('.');
		// A last dot at index 0, as in ".txt", leaves no base name and is rejected; "a.txt" has
		// its dot at 1 and passes.
		if (dot == 0) {
			return false;
		}
		return !FILE_NAME_FORBIDDEN.matcher(name).find();
	}

	public static boolean validateLicenseCode(String code) {
		return code != null && CODE.matcher(code).matches();
	}

	public static boolean validateSerialId(String serial) {
		return serial != null && CODE.matcher(serial).matches();
	}

	/** At least four characters. */
	public static boolean validatePin(CharSequence pin) {
		return pin != null && pin.length() >= PIN_MIN_LENGTH;
	}

	public static boolean validateName(CharSequence name) {
		return name != null && name.toString().trim().length() > 0;
	}

	public static boolean validateEmail(CharSequence email) {
		// Trimmed first, so surrounding spaces do not fail the platform email pattern.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.toString().trim()).matches();
	}

	/** Between 8 and 20 characters. */
	public static boolean validateBackupPassword(CharSequence password) {
		// Both bounds are inclusive: 8 and 20 characters pass, while 7 and 21 fail.
		return password != null && password.length() >= BACKUP_PASSWORD_MIN_LENGTH
				&& password.length() <= BACKUP_PASSWORD_MAX_LENGTH;
	}
}
