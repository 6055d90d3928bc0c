package com.bridenix.utils;

import android.content.Context;

import com.bridenix.httprequest.HttpRequestConstants;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contact URIs are stored (CONTACT_URI, the user's own URI) in one form: {@code sips:SERIAL@HOST},
 * where SERIAL is the certificate serial id exactly as given and HOST the SIP domain, lower case.
 * getUriFromSerial builds it on the app's server domain, getSerialIdFromUri reads the serial back,
 * and sanitizeUri brings any contact form the SIP side hands over ("Name" &lt;sip:serial@host;params&gt;,
 * serial@host, a bare serial) to it.
 */
public final class Sanitizer {

	public static final String URI_SCHEME = "sips:";

	// Same shape SipService.shouldAutoAnswer reads: optional quoted name, optional <, sip: or sips:.
	private static final Pattern SIP_CONTACT = Pattern.compile(
			"^(?:\"[^\"]*\"|[^<\"]*<)?\\s*<?\\s*sips?:([^@>;]*)(?:@([^>;]*))?.*$", Pattern.CASE_INSENSITIVE);
	private static final Pattern VALID_STRING = Pattern.compile("[\\p{L}\\p{N} _.\\-]*[\\p{L}\\p{N}][\\p{L}\\p{N} _.\\-]*");

	private Sanitizer() {
	}

	/** The stored contact URI of a serial id: {@code sips:serial@server}. */
	public static String getUriFromSerial(String serial, Context context) {
		if (serial == null) {
			return null;
		}
		return URI_SCHEME + serial.trim() + "@" + HttpRequestConstants.T4M_IP_ADDRESS.toLowerCase(Locale.ROOT);
	}

	/** The serial id (user part) of a contact URI in any accepted form. */
	public static String getSerialIdFromUri(String uri) {
		String sanitized = sanitizeUri(uri);
		if (sanitized == null) {
			return null;
		}
		return sanitized.substring(URI_SCHEME.length(), sanitized.lastIndexOf('@'));
	}

	/** Normalises a contact to the stored form {@code sips:user@host}. */
	public static String sanitizeUri(String uri) {
		if (uri == null) {
			return null;
		}
		String value = uri.trim();
		String user;
		String host = null;
		Matcher m = SIP_CONTACT.matcher(value);
		if (m.matches()) {
			user = m.group(1);
			host = m.group(2);
		} else {
			int at = value.lastIndexOf('@');
			if (at >= 0) {
				user = value.substring(0, at);
				host = value.substring(at + 1);
			} else {
				user = value;
			}
		}
		user = user.trim();
		if (host == null || host.trim().length() == 0) {
			return getUriFromSerial(user, null);
		}
		return URI_SCHEME + user + "@" + host.trim().toLowerCase(Locale.ROOT);
	}

	/** The string under key, or null when the key is missing or null. */
	public static String getStringFromJson(String key, JSONObject json) {
		if (json == null || key == null || json.isNull(key)) {
			return null;
		}
		return json.optString(key, null);
	}

	/** The int under key, or 0 when the key is missing or not a number. */
	public static int getIntFromJson(String key, JSONObject json) {
		if (json == null || key == null) {
			return 0;
		}
		return json.optInt(key, 0);
	}

	/** True when every value is present and non-empty. */
	public static boolean areAvailable(String... values) {
		return !StringUtil.areEmpty(values);
	}

	/** Upper-case hex of the bytes, as SQL blob literals x'..' take it. */
	public static String bytesToHex(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format(Locale.ROOT, "%02X", b & 0xff));
		}
		return sb.toString();
	}

	public static boolean isListNullOrEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}

	/** A name made of letters, digits, spaces and "_.-", with at least one letter or digit. */
	public static boolean isValidString(String value) {
		return value != null && VALID_STRING.matcher(value).matches();
	}
}
