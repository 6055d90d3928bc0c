/*
 * Turns a SparseArray of stored text values, keyed by integer setting index, into one object with
 * a public field for each setting. Each field starts at a default taken from SettingsManager,
 * except serverAddress, which starts from HttpRequestUtils.getCurrentServerAddress().
 * setFromHashMap then overwrites only the fields whose key has a non-null entry. It copies string
 * settings as stored, parses boolean settings from their text and decodes byte-array settings from
 * Base64. The key-to-text shape matches what SettingsManagerDatabase.getAllValues returns, and the
 * fields stay public and mutable after the set is built.
 */
package com.bridenix.settings;

import android.util.Base64;
import android.util.SparseArray;

import com.bridenix.httprequest.HttpRequestUtils;

/**
 * 
 * All settings stored by BrideNix application.
 * 
 * Every setting is initialized with its default value.
 * 
 *
 */
public class SettingsManagerAllSettingsSet {
	/*
	 * PUBLIC MEMBERS - Settings values
	 */

	/**
	 * Default value:
	 * {@link SettingsManager#DEFAULT_IS_CACHE_PIN_ENABLED}
	 */
	public Boolean isCachePinEnabled = SettingsManager.DEFAULT_IS_CACHE_PIN_ENABLED;
	/**
	 * Default value: {@link SettingsManager#DEFAULT_USER_URI}
	 */
	public String userUri = SettingsManager.DEFAULT_USER_URI;
	/**
	 * Default value: {@link SettingsManager#DEFAULT_USER_NAME}
	 */
	public String userName = SettingsManager.DEFAULT_USER_NAME;

	/**
	 * Default value: {@link SettingsManager#DEFAULT_USER_SERIAL}
	 */
	public String userSerial = SettingsManager.DEFAULT_USER_SERIAL;
	/**
	 * Default value: {@link SettingsManager#DEFAULT_ENCRYPTION_STATUS}
	 */
	public Boolean encryptionStatus = SettingsManager.DEFAULT_ENCRYPTION_STATUS;

	/**
	 * Default value: {@link SettingsManager#DEFAULT_CALLS_HISTORY}
	 */
	public Boolean callsHistory = SettingsManager.DEFAULT_CALLS_HISTORY;

	/**
	 * Default value: {@link SettingsManager#DEFAULT_MESSAGES_PIN}
	 */
	public Boolean messagesPin = SettingsManager.DEFAULT_MESSAGES_PIN;

	/**
	 * Default value: {@link SettingsManager#DEFAULT_NOTIFICATIONS_CALLS}
	 */
	public Boolean notificationsCalls = SettingsManager.DEFAULT_NOTIFICATIONS_CALLS;

	/**
	 * Default value: {@link SettingsManager#DEFAULT_NOTIFICATIONS_MESSAGES}
	 */
	public Boolean notificationsMessages = SettingsManager.DEFAULT_NOTIFICATIONS_MESSAGES;

	/**
	 * Default value: {@link SettingsManager#DEFAULT_ENCRYPTION_TYPE}
	 */
	public String encryptionType = SettingsManager.DEFAULT_ENCRYPTION_TYPE;

	/**
	 * Default value:
	 * {@link SettingsManager#DEFAULT_ENCRYPTION_CERTIFICATE_FILE_DATA}
	 */
	public byte[] encryptionCertificateFileData = SettingsManager.DEFAULT_ENCRYPTION_CERTIFICATE_FILE_DATA;

	/**
	 * Default value: {@link SettingsManager#DEFAULT_MESSAGE_LIFETIME}
	 */
	public String messagesLifeTime = SettingsManager.DEFAULT_MESSAGE_LIFETIME;

	/**
	 * Default value: {@link SettingsManager#DEFAULT_VOICE_RECORDING}
	 */
	public Boolean voiceRecording = SettingsManager.DEFAULT_VOICE_RECORDING;

	/**
	 * Default value: @see {@link HttpRequestUtils#getCurrentServerAddress()}
	 */
	public String serverAddress = HttpRequestUtils.getCurrentServerAddress();

	/**
	 * Default value: {@link SettingsManager#DEFAULT_SETTINGS_PIN}
	 */
	public Boolean settingsPin = SettingsManager.DEFAULT_SETTINGS_PIN;

	/**
	 * Default value: {@link SettingsManager#DEFAULT_LOGGING_ENABLED}
	 */
	public Boolean loggingEnabled = SettingsManager.DEFAULT_LOGGING_ENABLED;

	/**
	 * Default value:
	 * {@link SettingsManager#DEFAULT_AUTO_RESEND_MESSAGES_ENABLED}
	 */
	public Boolean autoResendMessagesEnabled = SettingsManager.DEFAULT_AUTO_RESEND_MESSAGES_ENABLED;

	/**
	 * Default value: {@link SettingsManager#DEFAULT_IS_UI_AVAILABLE}
	 */
	public Boolean isUIAvailable = SettingsManager.DEFAULT_IS_UI_AVAILABLE;

	/**
	 * Default value: {@link SettingsManager#DEFAULT_CACHE_PIN_RND}
	 */
	public byte[] cachePinRnd = SettingsManager.DEFAULT_CACHE_PIN_RND;

	/**
	 * Default value: {@link SettingsManager#DEFAULT_CACHE_PIN_IV}
	 */
	public byte[] cachePinIV = SettingsManager.DEFAULT_CACHE_PIN_IV;

	/**
	 * Default value:
	 * {@link SettingsManager#DEFAULT_CACHED_PASSWORD}
	 */
	public byte[] cachedPassword = SettingsManager.DEFAULT_CACHED_PASSWORD;

	/**
	 * Default value:
	 * {@link SettingsManager#DEFAULT_CONFERENCE_ENABLE}
	 */
	public Boolean isConferenceEnabled = SettingsManager.DEFAULT_CONFERENCE_ENABLE;
	/**
	 * Default value: {@link SettingsManager#DEFAULT_FILE_ENCRYPTION}
	 */
	public Boolean isFileEncryptionEnabled = SettingsManager.DEFAULT_FILE_ENCRYPTION;

	/**
	 * Default value: {@link SettingsManager#DEFAULT_FILE_ENCRYPTION_FOR_ME}
	 */
	public Boolean isFileEncryptionForMeEnabled = SettingsManager.DEFAULT_FILE_ENCRYPTION_FOR_ME;

	/**
	 * Default value: {@link SettingsManager#DEFAULT_FILE_ENCRYPTION_FOLDER}
	 */
	public String fileEncryptionFolder = SettingsManager.DEFAULT_FILE_ENCRYPTION_FOLDER;

	/**
	 * Default value: {@link SettingsManager#DEFAULT_FILE_ENCRYPTION_LIFETIME}
	 */
	public String fileEncryptionLifetime = SettingsManager.DEFAULT_FILE_ENCRYPTION_LIFETIME;

	/**
	 * Default value:
	 * {@link SettingsManager#DEFAULT_FILE_ENCRYPTION_EMAIL_SUBJECT}
	 */
	public String fileEncryptionEmailSubject = SettingsManager.DEFAULT_FILE_ENCRYPTION_EMAIL_SUBJECT;

	/**
	 * Default value:
	 * {@link SettingsManager#DEFAULT_FILE_ENCRYPTION_EMAIL_BODY}
	 */
	public String fileEncryptionEmailBody = SettingsManager.DEFAULT_FILE_ENCRYPTION_EMAIL_BODY;
	
	/**
	 * Default value:
	 * {@link SettingsManager#DEFAULT_EMAIL_ACTIVATION_DATA}
	 */
	public String emailActivationData = SettingsManager.DEFAULT_EMAIL_ACTIVATION_DATA;

	/**
	 * Default value:
	 * {@link SettingsManager#DEFAULT_LICENSE_CHECK_DATA}
	 */
	public String licenseCheckData = SettingsManager.DEFAULT_LICENSE_CHECK_DATA;

	/**
	 * Default value:
	 * {@link SettingsManager#DEFAULT_USER_SECRET}
	 */
	public String userSecret = SettingsManager.DEFAULT_USER_SECRET;

	/**
	 * Default value:
	 * {@link SettingsManager#DEFAULT_CREATE_CERTIFICATE_DATA}
	 */
	public String createCertificateData = SettingsManager.DEFAULT_CREATE_CERTIFICATE_DATA;

	/*
	 * PUBLIC METHODS
	 */

	/**
	 * Generate a new settings set object from a map of platform native objects.<br>
	 * Settings missing from the map keep their default values.
	 * 
	 * @param settings
	 *            the setting values keyed by their database index
	 * 
	 */
	public static SettingsManagerAllSettingsSet setFromHashMap(SparseArray<String> settings) {
		// A fresh set starts with every field at its default. serverAddress is read from
		// HttpRequestUtils.getCurrentServerAddress() when this instance is created, so it holds
		// whatever address that call returns at this moment.
		SettingsManagerAllSettingsSet settingsSet = new SettingsManagerAllSettingsSet();

		// A null or empty array skips all parsing, and the caller gets the defaults unchanged.
		// Each block below checks its key for null first, so a missing key keeps its default and
		// is never overwritten with null.
		if ((null != settings) && (settings.size() > 0)) {
			// Boolean.parseBoolean yields true only for the text "true" in any letter case. For
			// example "TRUE" gives true, while "yes", "1" or "" gives false rather than the
			// default. So any stored text for a boolean key replaces the default with either true
			// or false.
			if (null != settings.get(SettingsManager.IS_CACHE_PIN_ENABLED)) {
				try {
					settingsSet.isCachePinEnabled = Boolean.parseBoolean(settings
							.get(SettingsManager.IS_CACHE_PIN_ENABLED));
				} catch (Exception ex) {

				}
			}

			// String settings are copied exactly as stored. Any non-null value, including an empty
			// string, replaces the default.
			if (null != settings.get(SettingsManager.USER_URI)) {
				settingsSet.userUri = settings.get(SettingsManager.USER_URI);
			}

			if (null != settings.get(SettingsManager.USER_NAME)) {
				settingsSet.userName = settings.get(SettingsManager.USER_NAME);
			}

			if (null != settings.get(SettingsManager.USER_SERIAL)) {
				settingsSet.userSerial = settings.get(SettingsManager.USER_SERIAL);
			}

			// Same parsing rule as the cache PIN flag: only "true", ignoring case, gives true, and
			// every other stored text gives false.
			if (null != settings.get(SettingsManager.ENCRYPTION_STATUS)) {
				try {
					settingsSet.encryptionStatus = Boolean.parseBoolean(settings
							.get(SettingsManager.ENCRYPTION_STATUS));
				} catch (Exception ex) {

				}
			}

			if (null != settings.get(SettingsManager.CALLS_HISTORY)) {
				try {
					settingsSet.callsHistory = Boolean.parseBoolean(settings
							.get(SettingsManager.CALLS_HISTORY));
				} catch (Exception ex) {

				}
			}

			if (null != settings.get(SettingsManager.MESSAGES_PIN)) {
				try {
					settingsSet.messagesPin = Boolean.parseBoolean(settings
							.get(SettingsManager.MESSAGES_PIN));
				} catch (Exception ex) {

				}
			}

			if (null != settings.get(SettingsManager.NOTIFICATIONS_CALLS)) {
				try {
					settingsSet.notificationsCalls = Boolean.parseBoolean(settings
							.get(SettingsManager.NOTIFICATIONS_CALLS));
				} catch (Exception ex) {

				}
			}
			if (null != settings.get(SettingsManager.NOTIFICATIONS_MESSAGES)) {
				try {
					settingsSet.notificationsMessages = Boolean.parseBoolean(settings
							.get(SettingsManager.NOTIFICATIONS_MESSAGES));
				} catch (Exception ex) {

				}
			}

			// The encryption type is kept as raw text with no check against a set of known values.
			if (null != settings.get(SettingsManager.ENCRYPTION_TYPE)) {
				settingsSet.encryptionType = settings.get(SettingsManager.ENCRYPTION_TYPE);
			}

			// The certificate is stored as Base64 text. An empty string leaves certFileData null,
			// so the default array is kept rather than replaced with an empty one.
			if (null != settings.get(SettingsManager.ENCRYPTION_CERTIFICATE_FILE_DATA)) {
				byte[] certFileData = null;

				String certFileDataString = settings.get(SettingsManager.ENCRYPTION_CERTIFICATE_FILE_DATA);
				if ((null != certFileDataString) && (!certFileDataString.equalsIgnoreCase(""))) {
					// Base64.DEFAULT is the same flag used for the three PIN cache arrays below,
					// so all byte-array settings are expected in the same text form.
					certFileData = Base64.decode(certFileDataString, Base64.DEFAULT);
				}

				// Only a decoded, non-null array replaces the default certificate data.
				if (null != certFileData) {
					settingsSet.encryptionCertificateFileData = certFileData;
				}
			}

			// The message lifetime stays text here; nothing in this method parses it as a number.
			if (null != settings.get(SettingsManager.MESSAGE_LIFETIME)) {
				settingsSet.messagesLifeTime = settings.get(SettingsManager.MESSAGE_LIFETIME);
			}

			if (null != settings.get(SettingsManager.VOICE_RECORDING)) {
				try {
					settingsSet.voiceRecording = Boolean.parseBoolean(settings
							.get(SettingsManager.VOICE_RECORDING));
				} catch (Exception ex) {

				}
			}

			// Once a server address has been stored, it takes precedence over the value read from
			// HttpRequestUtils when the instance was created.
			if (null != settings.get(SettingsManager.SERVER_ADDRESS)) {
				settingsSet.serverAddress = settings.get(SettingsManager.SERVER_ADDRESS);
			}

			if (null != settings.get(SettingsManager.SETTINGS_PIN)) {
				try {
					settingsSet.settingsPin = Boolean.parseBoolean(settings
							.get(SettingsManager.SETTINGS_PIN));
				} catch (Exception ex) {
				}
			}

			if (null != settings.get(SettingsManager.LOGGING_ENABLED)) {
				try {
					settingsSet.loggingEnabled = Boolean.parseBoolean(settings
							.get(SettingsManager.LOGGING_ENABLED));
				} catch (Exception ex) {

				}
			}

			if (null != settings.get(SettingsManager.AUTO_RESEND_MESSAGES_ENABLED)) {
				try {
					settingsSet.autoResendMessagesEnabled = Boolean.parseBoolean(settings
							.get(SettingsManager.AUTO_RESEND_MESSAGES_ENABLED));
				} catch (Exception ex) {

				}
			}

			if (null != settings.get(SettingsManager.IS_UI_AVAILABLE)) {
				try {
					settingsSet.isUIAvailable = Boolean.parseBoolean(settings
							.get(SettingsManager.IS_UI_AVAILABLE));
				} catch (Exception ex) {

				}
			}

			// Each of the three PIN cache arrays is decoded independently. If one text is not
			// valid Base64, the decode exception is caught and only that field keeps its default.
			// The set can therefore hold a mix of stored and default arrays.
			if (null != settings.get(SettingsManager.CACHE_PIN_KEY_RND)) {
				try {
					settingsSet.cachePinRnd = Base64
							.decode(settings
									.get(SettingsManager.CACHE_PIN_KEY_RND),
									Base64.DEFAULT);
				} catch (Exception ex) {

				}
			}

			// The IV is decoded separately from the random bytes and the cached value, so a
			// failure in one does not affect the others.
			if (null != settings.get(SettingsManager.CACHE_PIN_IV)) {
				try {
					settingsSet.cachePinIV = Base64.decode(
							settings.get(SettingsManager.CACHE_PIN_IV), Base64.DEFAULT);
				} catch (Exception ex) {

				}
			}

			// The value stored under CACHE_PIN_KEY is decoded into the cachedPassword field.
			if (null != settings.get(SettingsManager.CACHE_PIN_KEY)) {
				try {
					settingsSet.cachedPassword = Base64.decode(
							settings.get(SettingsManager.CACHE_PIN_KEY), Base64.DEFAULT);
				} catch (Exception ex) {

				}
			}

			// The two file-encryption flags follow the same rule as the other booleans: any stored
			// text other than "true" in some letter case sets the flag to false.
			if (null != settings.get(SettingsManager.FILE_ENCRYPTION)) {
				try {
					settingsSet.isFileEncryptionEnabled = Boolean.parseBoolean(settings
							.get(SettingsManager.FILE_ENCRYPTION));
				} catch (Exception ex) {

				}
			}

			if (null != settings.get(SettingsManager.FILE_ENCRYPTION_FOR_ME)) {
				try {
					settingsSet.isFileEncryptionForMeEnabled = Boolean.parseBoolean(settings
							.get(SettingsManager.FILE_ENCRYPTION_FOR_ME));
				} catch (Exception ex) {

				}
			}

			// Folder, lifetime, email subject and email body are copied as plain text, so an empty
			// stored string replaces each default.
			if (null != settings.get(SettingsManager.FILE_ENCRYPTION_FOLDER)) {
				try {
					settingsSet.fileEncryptionFolder = settings
							.get(SettingsManager.FILE_ENCRYPTION_FOLDER);
				} catch (Exception ex) {

				}
			}

			if (null != settings.get(SettingsManager.FILE_ENCRYPTION_LIFETIME)) {
				try {
					settingsSet.fileEncryptionLifetime = settings
							.get(SettingsManager.FILE_ENCRYPTION_LIFETIME);
				} catch (Exception ex) {

				}
			}

			if (null != settings.get(SettingsManager.FILE_ENCRYPTION_EMAIL_SUBJECT)) {
				try {
					settingsSet.fileEncryptionEmailSubject = settings
							.get(SettingsManager.FILE_ENCRYPTION_EMAIL_SUBJECT);
				} catch (Exception ex) {

				}
			}

			if (null != settings.get(SettingsManager.FILE_ENCRYPTION_EMAIL_BODY)) {
				try {
					settingsSet.fileEncryptionEmailBody = settings
							.get(SettingsManager.FILE_ENCRYPTION_EMAIL_BODY);
				} catch (Exception ex) {

				}
			}

			// Keys 29, 30 and 31 are literal integers rather than SettingsManager constants. They
			// must stay equal to the indexes under which these three values are written, or the
			// stored values are ignored and the defaults remain.
			if (null != settings.get(29)) {
				try {
					settingsSet.emailActivationData = settings
							.get(29);
				} catch (Exception ex) {

				}
			}

			if (null != settings.get(30)) {
				try {
					settingsSet.licenseCheckData = settings
							.get(30);
				} catch (Exception ex) {

				}
			}
			
			if (null != settings.get(31)) {
				try {
					settingsSet.userSecret = settings
							.get(31);
				} catch (Exception ex) {

				}
			}
			
			// The certificate-creation data is copied as text, like the other string settings.
			if (null != settings.get(SettingsManager.CREATE_CERTIFICATE_DATA)) {
				try {
					settingsSet.createCertificateData = settings
							.get(SettingsManager.CREATE_CERTIFICATE_DATA);
				} catch (Exception ex) {

				}
			}

			// The order of these blocks does not matter, because each key writes a different
			// field.
			if (null != settings.get(SettingsManager.CONFERENCE_ENABLED)) {
				settingsSet.isConferenceEnabled = Boolean.parseBoolean(settings.get(SettingsManager.CONFERENCE_ENABLED));
			}
			
		}

		// Each call returns a new object. The method only reads from the SparseArray and never
		// changes it, so the same array can be parsed again with the same result.
		return settingsSet;
	}

}
