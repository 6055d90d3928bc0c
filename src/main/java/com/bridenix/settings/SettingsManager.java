/*
 * Keeps the app's settings in one process-wide cached object, loaded lazily from
 * SettingsManagerDatabase, and writes every change through to that database before updating the
 * cache. Each getter takes the read lock, loads the whole settings set if the cache is still null,
 * and returns one field. Each setter takes the write lock, persists the value through commitValue,
 * makes sure the cache exists, then overwrites the cached field. commitValue also sends a generic
 * change broadcast carrying the sender's process id, plus a second broadcast under a
 * setting-specific action when one is given. registerReceiver creates the SettingsManagerBR
 * receiver that addListener and removeListener use, so listener calls only succeed after it has
 * run.
 */
package com.bridenix.settings;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.util.SparseArray;

import com.bridenix.autoresend.AutoResendMessageEngine;
import com.bridenix.service.SipService;
import com.bridenix.utils.Log;
import com.bridenix.utils.Receivers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Every member is static, so the class is used without instances; the cache, locks, receiver and
 * flags below are shared by all callers in the process.
 */
public class SettingsManager
{
	/**
	 * The base is zero, so each tag equals its offset, for example USER_URI is 3 and
	 * CONFERENCE_ENABLED is 33.
	 */
	private static final int SETTINGS_BASE = 0x0000;	
	/**
	 * These int tags are the keys commitValue passes to SettingsManagerDatabase; renumbering one
	 * means values already stored under the old number are no longer found under the new one.
	 */
	public static final int IS_CACHE_PIN_ENABLED = SETTINGS_BASE + 2;
	public static final int USER_URI = SETTINGS_BASE + 3;
	public static final int USER_NAME = SETTINGS_BASE + 4;
	public static final int USER_SERIAL = SETTINGS_BASE + 5;
	public static final int ENCRYPTION_STATUS = SETTINGS_BASE + 6;
	public static final int CALLS_HISTORY = SETTINGS_BASE + 7;
	public static final int MESSAGES_PIN = SETTINGS_BASE + 8;
	public static final int NOTIFICATIONS_CALLS = SETTINGS_BASE + 9;
	public static final int NOTIFICATIONS_MESSAGES = SETTINGS_BASE + 10;
	public static final int ENCRYPTION_TYPE = SETTINGS_BASE + 11;
	public static final int ENCRYPTION_CERTIFICATE_FILE_DATA = SETTINGS_BASE + 12;
	public static final int MESSAGE_LIFETIME = SETTINGS_BASE + 13;
	public static final int VOICE_RECORDING = SETTINGS_BASE + 14;
	public static final int SERVER_ADDRESS = SETTINGS_BASE + 15;
	public static final int SETTINGS_PIN = SETTINGS_BASE + 16;
	public static final int LOGGING_ENABLED = SETTINGS_BASE + 17;
	public static final int AUTO_RESEND_MESSAGES_ENABLED = SETTINGS_BASE + 18;
	public static final int IS_UI_AVAILABLE = SETTINGS_BASE + 19;
	/**
	 * Holds the cache-PIN random bytes as Base64 text, written by setCachePinRnd.
	 */
	public static final int CACHE_PIN_KEY_RND = SETTINGS_BASE + 20;
	/**
	 * Holds the cache-PIN IV as Base64 text, written by setCachePinIV.
	 */
	public static final int CACHE_PIN_IV = SETTINGS_BASE + 21;
	public static final int CACHE_PIN_KEY = SETTINGS_BASE + 22;
	public static final int FILE_ENCRYPTION = SETTINGS_BASE + 23;
	public static final int FILE_ENCRYPTION_FOR_ME = SETTINGS_BASE + 24;
	public static final int FILE_ENCRYPTION_FOLDER = SETTINGS_BASE + 25;
	public static final int FILE_ENCRYPTION_LIFETIME = SETTINGS_BASE + 26;
	public static final int FILE_ENCRYPTION_EMAIL_SUBJECT = SETTINGS_BASE + 27;
	public static final int FILE_ENCRYPTION_EMAIL_BODY = SETTINGS_BASE + 28;
	public static final int EMAIL_ACTIVATION_DATA = SETTINGS_BASE + 29;
	public static final int LICENSE_CHECK_DATA = SETTINGS_BASE + 30;
	public static final int USER_SECRET = SETTINGS_BASE + 31;
	public static final int CREATE_CERTIFICATE_DATA = SETTINGS_BASE + 32;
	public static final int CONFERENCE_ENABLED = SETTINGS_BASE + 33;
	
	/**
	 * The numbering is inverted, with ON as 0 and OFF as 1; these ints are separate from the
	 * Boolean encryptionStatus setting stored under ENCRYPTION_STATUS.
	 */
	public static final int ENCRYPTION_OFF = 1;
	public static final int ENCRYPTION_ON = 0;
	
	/**
	 * The *_TYPE strings serve as broadcast actions: a setter passes one as the type argument of
	 * commitValue, which sends an extra intent with that action after the generic one.
	 */
	public static final String SETTINGS_IS_UI_AVAILABLE_TYPE = "SETTINGS.IS.UI.AVAILABLE.TYPE";
	/**
	 * setCachePinEnable and setCachePinRnd both broadcast under this action, so a listener cannot
	 * tell from the action alone which of the two changed.
	 */
	public static final String SETTINGS_CACHE_PIN_TYPE = "SETTINGS.CACHE.PIN.TYPE";
	public static final String SETTINGS_CACHE_PIN_IV_TYPE = "SETTINGS.CACHE.PIN_IV";
	public static final String SETTINGS_USER_URI_TYPE = "SETTINGS.USER.URI.TYPE";
	public static final String SETTINGS_USER_NAME_TYPE = "SETTINGS.USER.NAME.TYPE";
	public static final String SETTINGS_USER_SERIAL_TYPE = "SETTINGS.USER.SERIAL.TYPE";
	public static final String SETTINGS_ENCRYPTION_STATUS_TYPE = "SETTINGS.ENCRYPTION.STATUS.TYPE";
	public static final String SETTINGS_CALLS_HISTORY_TYPE = "SETTINGS.CALLS.HISTORY.TYPE";
	public static final String SETTINGS_MESSAGES_PIN_TYPE = "SETTINGS.MESSAGES.PIN.TYPE";
	public static final String SETTINGS_NOTIFICATIONS_CALLS_TYPE = "SETTINGS.NOTIFICATIONS.CALLS.TYPE";
	public static final String SETTINGS_NOTIFICATIONS_MESSAGES_TYPE = "SETTINGS.NOTIFICATIONS.MESSAGES.TYPE";
	public static final String SETTINGS_ENCRYPTION_TYPE_TYPE = "SETTINGS.ENCRYPTION.TYPE.TYPE";
	public static final String SETTINGS_ENCRYPTION_CERTIFICATE_FILE_DATA_TYPE = "SETTINGS.ENCRYPTION.CERTIFICATE.FILE.DATA.TYPE";
	public static final String SETTINGS_MESSAGE_LIFETIME_TYPE = "SETTINGS.MESSAGE.LIFETIME.TYPE";
	public static final String SETTINGS_VOICE_RECORDING_TYPE = "SETTINGS.VOICE.RECORDING.TYPE";
	public static final String SETTINGS_SERVER_ADDRESS_TYPE = "SETTINGS.SERVER.ADDRESS.TYPE";
	public static final String SETTINGS_SETTINGS_PIN_TYPE = "SETTINGS.SETTINGS.PIN.TYPE";
	public static final String SETTINGS_LOGGING_ENABLED_TYPE = "SETTINGS.LOGGING.TYPE";
	public static final String SETTINGS_AUTO_RESEND_MESSAGES_ENABLED_TYPE = "SETTINGS.AUTO.RESEND.MESSAGES.ENABLED.TYPE";
	public static final String SETTINGS_FILE_ENCRYPTION_TYPE = "SETTINGS.FILE.ENCRYPTION.TYPE";
	public static final String SETTINGS_FILE_ENCRYPTION_FOR_ME_TYPE = "SETTINGS.FILE.ENCRYPTION.FOR.ME.TYPE";
	public static final String SETTINGS_FILE_ENCRYPTION_FOLDER_TYPE = "SETTINGS.FILE.ENCRYPTION.FOLDER.TYPE";
	public static final String SETTINGS_FILE_ENCRYPTION_LIFETIME_TYPE = "SETTINGS.FILE.ENCRYPTION.LIFETIME.TYPE";
	public static final String SETTINGS_FILE_ENCRYPTION_EMAIL_SUBJECT_TYPE = "SETTINGS.FILE.ENCRYPTION.EMAIL.SUBJECT.TYPE";
	public static final String SETTINGS_FILE_ENCRYPTION_EMAIL_BODY_TYPE = "SETTINGS.FILE.ENCRYPTION.EMAIL.BODY.TYPE";
	public static final String SETTINGS_EMAIL_ACTIVATION_DATA_TYPE = "SETTINGS.EMAIL.ACTIVATION.DATA.TYPE";
	public static final String SETTINGS_LICENSE_CHECK_DATA_TYPE = "SETTINGS.LICENSE.CHECK.DATA.TYPE";
	public static final String SETTINGS_USER_SECRET_TYPE = "SETTINGS.USER.SECRET.TYPE";
	public static final String SETTINGS_CREATE_CERTIFICATE_TYPE = "SETTINGS.CREATE.CERTIFICATE.TYPE";
	/**
	 * Used as the broadcast action by setConferenceEnabled; unlike its neighbours it has no
	 * SETTINGS. prefix, so code matching on the action must use this exact text.
	 */
	public static final String SETTINGS_CONFERENCE_ENABLED = "CONFERENCE.ENABLED.VALUE";
	
	public static final String ENCRYPTION_TYPE_VALUE = "SETTINGS.ENCRYPTION.TYPE.VALUE";
	public static final String CERTIFICATE_FILE_DATA_VALUE = "SETTINGS.CERTIFICATE.FILE.DATA.VALUE";
	
	/**
	 * initializeSettings lists these two values, and DEFAULT_ENCRYPTION_TYPE starts as SOFT.
	 */
	public static final String ENCRYPTION_SOFT = "SOFT";
	public static final String ENCRYPTION_HARD = "HARD";
	/**
	 * Lifetime values are stored as these literal strings, so a saved lifetime matches one of them
	 * only by exact text, including the space in values such as "5 minutes".
	 */
	public static final String MESSAGE_LIFE_FOREVER = "forever";
	public static final String MESSAGE_LIFE_NEVER = "never";
	public static final String MESSAGE_LIFE_5MIN = "5 minutes";
	public static final String MESSAGE_LIFE_12H = "12 hours";
	public static final String MESSAGE_LIFE_24H = "24 hours";
	/**
	 * The decrypted-file labels have the same text as the message-lifetime labels, so a stored
	 * value equals the constant from either set; DEFAULT_FILE_ENCRYPTION_LIFETIME uses the message
	 * constant.
	 */
	public static final String DECRYPTED_FILE_LIFE_FOREVER = "forever";
	public static final String DECRYPTED_FILE_LIFE_NEVER = "never";
	public static final String DECRYPTED_FILE_LIFE_5MIN = "5 minutes";
	public static final String DECRYPTED_FILE_LIFE_12H = "12 hours";
	public static final String DECRYPTED_FILE_LIFE_24H = "24 hours";
	
    /**
     * The flag lives only in memory and nothing here writes it to the database, so it is false at
     * the start of each process until setSettingsPinVerified changes it.
     */
    public static boolean isSettingsPinVerified() {
		return isSettingsPinVerified;
	}
	/**
	 * Updates only the in-memory flag under wLock; unlike the other setters it writes nothing to
	 * the database and sends no broadcast.
	 */
	public static void setSettingsPinVerified(boolean isSettingsPinVerified) {
		SettingsManager.wLock.lock();
		SettingsManager.isSettingsPinVerified = isSettingsPinVerified;
		SettingsManager.wLock.unlock();	
	}
	/**
	 * Default values for each setting, paired by name with the tags above; the string defaults are
	 * empty text and the byte-array defaults are null.
	 */
	public static Boolean DEFAULT_IS_CACHE_PIN_ENABLED = true;
	public static String DEFAULT_USER_URI = "";
	public static String DEFAULT_USER_NAME = "";
	public static String DEFAULT_USER_SERIAL = "";
	public static Boolean DEFAULT_ENCRYPTION_STATUS = true;
	public static Boolean DEFAULT_CALLS_HISTORY = false;
	public static Boolean DEFAULT_MESSAGES_PIN = false;
	public static Boolean DEFAULT_NOTIFICATIONS_CALLS = true;
	public static Boolean DEFAULT_NOTIFICATIONS_MESSAGES = true;
	public static String DEFAULT_ENCRYPTION_TYPE = ENCRYPTION_SOFT;
	public static byte[] DEFAULT_ENCRYPTION_CERTIFICATE_FILE_DATA = null;
	public static String DEFAULT_MESSAGE_LIFETIME = MESSAGE_LIFE_FOREVER;
	public static Boolean DEFAULT_VOICE_RECORDING = false;
	public static Boolean DEFAULT_SETTINGS_PIN = false;
	public static Boolean DEFAULT_LOGGING_ENABLED = true;
	public static Boolean DEFAULT_AUTO_RESEND_MESSAGES_ENABLED = true;
	public static Boolean DEFAULT_IS_UI_AVAILABLE = false;
	public static byte[] DEFAULT_CACHED_PASSWORD = null;
	public static byte[] DEFAULT_CACHE_PIN_IV = null;
	public static byte[] DEFAULT_CACHE_PIN_RND = null;
	public static Boolean DEFAULT_CACHE_PIN = true;
	public static String DEFAULT_ENCRYPTION_TYPE_VALUE ="";
	public static String DEFAULT_CERTIFICATE_PATH_VALUE ="";
	/**
	 * The three option lists stay null until initializeSettings runs with a non-null context, so
	 * code reading them earlier sees null.
	 */
	public static List<String> encryptionsTypes = null;
	public static List<String> messageLifetimeTypes = null;
	public static List<String> decryptedFileLifetimeTypes = null;
	public static Boolean DEFAULT_CONFERENCE_ENABLE = true;
	public static Boolean DEFAULT_FILE_ENCRYPTION = false;
	public static Boolean DEFAULT_FILE_ENCRYPTION_FOR_ME = false;
	public static String DEFAULT_FILE_ENCRYPTION_FOLDER = "";
	public static String DEFAULT_FILE_ENCRYPTION_LIFETIME = MESSAGE_LIFE_FOREVER;
	public static String DEFAULT_FILE_ENCRYPTION_EMAIL_SUBJECT ="";
	public static String DEFAULT_FILE_ENCRYPTION_EMAIL_BODY ="";
	public static String DEFAULT_EMAIL_ACTIVATION_DATA = "";
	public static String DEFAULT_LICENSE_CHECK_DATA = "";
	public static String DEFAULT_USER_SECRET = "";
	public static String DEFAULT_CREATE_CERTIFICATE_DATA = "";
	/**
	 * Starts false; read by isSettingsPinVerified and changed only through setSettingsPinVerified.
	 */
	private static boolean isSettingsPinVerified = false;
	
	/**
	 * One read-write lock guards the cached settings object: getters take rLock and setters take
	 * wLock, so readers can run together while a setter's database write and cache update stay
	 * together under one exclusive hold.
	 */
	private final static ReentrantReadWriteLock rerwLock = new ReentrantReadWriteLock();
	private final static Lock rLock = rerwLock.readLock();
	private final static Lock wLock = rerwLock.writeLock();
	
	/**
	 * The shared cache; null until the first getter, setter or syncSettings call loads it, and
	 * replaced by a freshly loaded object whenever syncSettings runs.
	 */
	private static SettingsManagerAllSettingsSet settingsManagerSet = null;  
	
	/**
	 * The receiver created by registerReceiver; each call replaces it with a new instance, so
	 * listeners added to an earlier receiver are not carried over.
	 */
	private static SettingsManagerBR settingsBR = null;
	/**
	 * Built on the first registerReceiver call and reused afterwards; it matches only
	 * SETTINGS_MANAGER_BR, not the per-setting type actions.
	 */
	private static IntentFilter filter = null;
	
	/**** BROADCAST CONFIG ****/
	public final static String SETTINGS_MANAGER_BR = "COM.BRIDENIX.SETTINGS.MANAGER";
	/**
	 * Extra key for android.os.Process.myPid() of the sending process, attached to both broadcasts
	 * in commitValue so a receiver can compare it with its own pid.
	 */
	public final static String SETTINGS_PID = "COM.BRIDENIX.SETTINGS.PID";
	
	/***************** PUBLIC STATIC METHODS ********************************************/
	public static void initializeSettings(Context context)
	{
		// With a null context the lists stay as they were, null if this is the first call.
		if(context == null)
		{
			return;
		}
	
		// Each call builds new lists, so a reference taken from an earlier call keeps pointing at
		// the old list; the order is HARD then SOFT, so HARD sits at index 0.
		encryptionsTypes = new ArrayList<String>();
		encryptionsTypes.add(ENCRYPTION_HARD);
		encryptionsTypes.add(ENCRYPTION_SOFT);
		
		// Order matches the constant declarations, so "forever" sits at index 0 and "24 hours" at
		// index 4.
		messageLifetimeTypes = new ArrayList<String>();
		messageLifetimeTypes.add(MESSAGE_LIFE_FOREVER);
		messageLifetimeTypes.add(MESSAGE_LIFE_NEVER);
		messageLifetimeTypes.add(MESSAGE_LIFE_5MIN);
		messageLifetimeTypes.add(MESSAGE_LIFE_12H);
		messageLifetimeTypes.add(MESSAGE_LIFE_24H);
		
		// Same five labels in the same order as messageLifetimeTypes, built as a separate list
		// object.
		decryptedFileLifetimeTypes = new ArrayList<String>();
		decryptedFileLifetimeTypes.add(DECRYPTED_FILE_LIFE_FOREVER);
		decryptedFileLifetimeTypes.add(DECRYPTED_FILE_LIFE_NEVER);
		decryptedFileLifetimeTypes.add(DECRYPTED_FILE_LIFE_5MIN);
		decryptedFileLifetimeTypes.add(DECRYPTED_FILE_LIFE_12H);
		decryptedFileLifetimeTypes.add(DECRYPTED_FILE_LIFE_24H);
	}
	
	/**
	 * Unlike the getters, which load only when the cache is null, this always reloads the full set
	 * from the database, so any field that differs from what is stored is replaced by the stored
	 * value.
	 */
	public static void syncSettings(Context context)
	{
		if(context == null)
		{
			return;
		}

		rLock.lock();
		// The new object replaces the old one, so code still holding the object from
		// getAllSettingsInstance keeps the stale copy.
		SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		rLock.unlock();	
	}

	/**
	 * Synchronized on the class, so concurrent commits run one at a time, and called by every
	 * setter while that setter already holds wLock. A null value or null context returns before
	 * anything is stored or broadcast.
	 */
	private static synchronized  void commitValue(Object value, int tag,String type, Context context)
	{
		if(value == null)
		{
			return;
		}
		
		if(context == null)
		{
			return;
		}

		// A new SettingsManagerDatabase is built for each commit rather than kept between calls.
		SettingsManagerDatabase settingsManagerDatabase = new SettingsManagerDatabase(context);

		// The match uses the exact runtime class, so only String, Boolean and Long values are
		// stored; an Integer 5, for example, matches none of the three branches and nothing is
		// written, yet the broadcasts below still go out.
		if(value.getClass().equals(String.class))
		{
			settingsManagerDatabase.putString(tag, (String) value);
		} 
		if(value.getClass().equals(Boolean.class))
		{
			settingsManagerDatabase.putBoolean(tag, (Boolean) value);
		}
		// No setter here passes a Long, but the branch still stores one if a caller supplies it.
		if(value.getClass().equals(Long.class))
		{
			settingsManagerDatabase.putLong(tag, (Long) value);
		}
		
		// This intent is created before the auto-resend step but is sent only after that step, so
		// the generic broadcast goes out even if the step fails.
		Intent intent = new Intent();
		intent.putExtra(SETTINGS_PID, android.os.Process.myPid());
		
    	// Runs only when AUTO_RESEND_MESSAGES_ENABLED is being set to true; setting it to false
    	// posts nothing. Any exception thrown while looking up SipService or posting the task is
    	// caught and logged, and the commit carries on.
    	if((value.getClass().equals(Boolean.class)) && (tag == SettingsManager.AUTO_RESEND_MESSAGES_ENABLED)) {
    		try {
    			boolean isEnabled = ((Boolean) value).booleanValue();
    			if(isEnabled) {
    				// The task is only queued here, so commitValue returns and the caller's wLock
    				// is released before the sync runs.
    				SipService.getInstance().getExecutor().post(new SipService.SipRunnable("AutoResendMessage_Enabled") {
    					@Override
    					protected void doRun() throws SipService.SameThreadException {
    						// Runs later on the SipService executor thread, outside this try
    						// block, so exceptions raised inside the sync are not caught by the
    						// handler below.
    						AutoResendMessageEngine.getInstance().syncDatabase(SipService.getInstance());
    					}    					
                    });
    			}
    		} catch(Exception e) {
                Log.e(SettingsManager.class.getName(), "commitValue Exception: "+e.toString());
    		}
    	}
				
		// Sent for every committed value, including those committed with a null type such as the
		// encryption type, certificate data and cached password.
		intent.setAction(SETTINGS_MANAGER_BR);
		context.sendBroadcast(intent);

		// if a type is given, also broadcast a change notification under that type
        if (type != null)
        {
            // notify registered listeners about change settings value
            intent = new Intent();
            // A fresh intent carries the same pid extra but uses the setting-specific action, so
            // listeners filtering on one setting's type receive only that change.
            intent.putExtra(SETTINGS_PID, android.os.Process.myPid());
            intent.setAction(type);
            context.sendBroadcast(intent);
        }
	}
	
    /**
     * Returns the shared cache object itself, not a snapshot, so changes made to its fields are
     * neither written to the database nor broadcast; a null context returns null.
     */
    public static SettingsManagerAllSettingsSet getAllSettingsInstance(Context context)
	{
    	if(context == null)
		{
			return null;
		}

    	SettingsManager.rLock.lock();
		// The first caller in a process triggers a full database read here; later calls return the
		// existing object.
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		SettingsManager.rLock.unlock();	
		// The returned object is the one current when the lock was released; a later syncSettings
		// replaces the field but not the caller's reference.
		return SettingsManager.settingsManagerSet;
	}
	
	/**
	 * Builds a new settings object from every stored value; it takes no lock itself, because
	 * callers already hold rLock or wLock. A null context yields null.
	 */
	private static SettingsManagerAllSettingsSet getAllSettings(Context context)
	{
		if(context == null)
		{
			return null;
		}

    	SettingsManagerDatabase settingsManagerDatabase = new SettingsManagerDatabase(context);
		// Values come back as strings keyed by the int tag, so setFromHashMap must turn each one
		// back into its setting's type, such as Boolean or Base64-decoded bytes.
		SparseArray<String> allSetting = settingsManagerDatabase.getAllValues();
		return SettingsManagerAllSettingsSet.setFromHashMap(allSetting);
	}
	
	/**
	 * Returns the array reference held in the cache, not a copy made here, so changing its bytes
	 * changes the cached value.
	 */
	public static byte[] getCachedPassword(Context context) 
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		SettingsManager.rLock.unlock();	
		// After the first load this is a memory read; the database is not read again until
		// syncSettings runs.
		return SettingsManager.settingsManagerSet.cachedPassword;
	}
	
	/**
	 * Unlike the fixed-tag setters, the caller chooses the tag, but the raw bytes always go into
	 * the cachedPassword cache field whatever tag is used. The database keeps Base64 text while
	 * the cache keeps the original bytes.
	 */
	public static void cachePassword(Context context, int tag, byte[] cachedPassword) 
	{
		wLock.lock();
		String password;
		try {
			// With Base64.DEFAULT the output wraps lines and ends with a newline; for example, 16
			// bytes give 24 Base64 characters followed by a newline.
			password = Base64.encodeToString(cachedPassword, Base64.DEFAULT);
		} catch(Exception e) {
            Log.e(SettingsManager.class.getName(), "cachePassword Exception: "+e.toString());
            // If encoding throws, an empty string is stored instead, while the cache below still
            // receives the original array.
            password = "";
		}
		// The type is null, so only the generic SETTINGS_MANAGER_BR broadcast is sent for this
		// change.
		SettingsManager.commitValue(password, tag, null, context);
		if (SettingsManager.settingsManagerSet == null)
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		// Set after commitValue, so a cache first loaded on the line above is overwritten with the
		// in-memory bytes rather than left with the value decoded from the database.
		SettingsManager.settingsManagerSet.cachedPassword = cachedPassword;
		wLock.unlock();
	}
	
	/**
	 * Same pattern as every getter that follows: take rLock, load the full set from the database
	 * if no cache exists yet, release the lock, then return one field from the shared object.
	 */
	public static boolean isCachePinEnabled(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.isCachePinEnabled;
	}
	
	/**
	 * Same pattern as every setter that follows: under wLock, commitValue stores and broadcasts
	 * the value first, the cache is loaded if missing, then the cached field is overwritten.
	 * Because the commit happens before that load, a cache first loaded here already contains the
	 * value just stored.
	 */
	public static void setCachePinEnable(Boolean setting, Context context)
	{	
		SettingsManager.wLock.lock();
		// Broadcast under SETTINGS_CACHE_PIN_TYPE, the same action that setCachePinRnd uses.
		SettingsManager.commitValue(setting, IS_CACHE_PIN_ENABLED, SettingsManager.SETTINGS_CACHE_PIN_TYPE, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		// A null setting is neither stored nor broadcast by commitValue, yet this assignment still
		// runs with it.
		SettingsManager.settingsManagerSet.isCachePinEnabled = setting;
		SettingsManager.wLock.unlock();	
	}
	
	/**
	 * Reports the Boolean encryptionStatus field, which is separate from the ENCRYPTION_ON and
	 * ENCRYPTION_OFF ints.
	 */
	public static boolean getEncryptionStatus(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.encryptionStatus;
	}
	
	/**
	 * While this thread holds wLock, getters on other threads block on rLock, so none of them can
	 * read the cache between the database write and the field update.
	 */
	public static void setEncryptionStatus(Boolean setting, Context context)
	{	
		SettingsManager.wLock.lock();
		SettingsManager.commitValue(setting, ENCRYPTION_STATUS, SettingsManager.SETTINGS_ENCRYPTION_STATUS_TYPE, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.settingsManagerSet.encryptionStatus = setting;
		SettingsManager.wLock.unlock();	
	}
	
	/**
	 * Returns whatever string was last set or loaded; nothing here checks its format.
	 */
	public static String getUserUri(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.userUri;
	}
	
	/**
	 * Stored as a String tag value and broadcast under SETTINGS_USER_URI_TYPE.
	 */
	public static void setUserUri(String setting, Context context)
	{	
		SettingsManager.wLock.lock();
		SettingsManager.commitValue(setting, USER_URI, SettingsManager.SETTINGS_USER_URI_TYPE, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.settingsManagerSet.userUri = setting;
		SettingsManager.wLock.unlock();	
	}
	
	
	/**
	 * Returns the raw bytes held in the cache; on disk the value is Base64 text under
	 * CACHE_PIN_KEY_RND.
	 */
	public static byte[] getCachePinRnd(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.cachePinRnd;
	}
	
	/**
	 * Null or empty input returns before taking the lock, so nothing is stored, cached or
	 * broadcast.
	 */
	public static void setCachePinRnd(byte[] setting, Context context)
	{	
		// Without this check, Base64.encodeToString would be handed a null array.
		if(setting == null)
		{
			return;
		}
		
		// A zero-length array is treated the same as null, so an existing stored value cannot be
		// cleared through this method.
		if(setting.length <= 0)
		{
			return;
		}
		
		SettingsManager.wLock.lock();
		// Byte arrays are not among the types commitValue stores, so the bytes must be turned into
		// a String before committing.
		String encodedRnd = Base64.encodeToString(setting, Base64.DEFAULT);
		// Broadcast under SETTINGS_CACHE_PIN_TYPE, shared with setCachePinEnable, not under a type
		// of its own.
		SettingsManager.commitValue(encodedRnd, CACHE_PIN_KEY_RND, SettingsManager.SETTINGS_CACHE_PIN_TYPE, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.settingsManagerSet.cachePinRnd = setting;
		SettingsManager.wLock.unlock();	
	}
	
	/**
	 * Returns the raw IV bytes held in the cache; on disk they are Base64 text under CACHE_PIN_IV.
	 */
	public static byte[] getCachePinIV(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.cachePinIV;
	}
	
	/**
	 * Follows setCachePinRnd: null or empty input is ignored before locking, and the bytes are
	 * committed as Base64 text.
	 */
	public static void setCachePinIV(byte[] setting, Context context)
	{	
		if(setting == null)
		{
			return;
		}
		
		if(setting.length <= 0)
		{
			return;
		}
		
		SettingsManager.wLock.lock();
		// For a 16-byte IV this produces 24 characters plus the trailing newline that
		// Base64.DEFAULT adds.
		String encodedIv = Base64.encodeToString(setting, Base64.DEFAULT);
		// Unlike the random bytes, the IV has its own broadcast action,
		// SETTINGS_CACHE_PIN_IV_TYPE.
		SettingsManager.commitValue(encodedIv, CACHE_PIN_IV, SettingsManager.SETTINGS_CACHE_PIN_IV_TYPE, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.settingsManagerSet.cachePinIV = setting;
		SettingsManager.wLock.unlock();	
	}
	
	/**
	 * Reads the cached userName field.
	 */
	public static String getUserName(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.userName;
	}
	
	/**
	 * Committed under USER_NAME and broadcast under SETTINGS_USER_NAME_TYPE.
	 */
	public static void setUserName(String setting, Context context)
	{	
		SettingsManager.wLock.lock();
		SettingsManager.commitValue(setting, USER_NAME, SettingsManager.SETTINGS_USER_NAME_TYPE, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.settingsManagerSet.userName = setting;
		SettingsManager.wLock.unlock();	
	}
	
	/**
	 * Reads the cached userSerial field.
	 */
	public static String getUserSerial(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.userSerial;
	}
	
	/**
	 * Committed under USER_SERIAL and broadcast under SETTINGS_USER_SERIAL_TYPE.
	 */
	public static void setUserSerial(String setting, Context context)
	{	
		SettingsManager.wLock.lock();
		SettingsManager.commitValue(setting, USER_SERIAL, SettingsManager.SETTINGS_USER_SERIAL_TYPE, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.settingsManagerSet.userSerial = setting;
		SettingsManager.wLock.unlock();	
	}
	
	/**
	 * Reads the cached callsHistory flag.
	 */
	public static boolean isCallsHistoryEnable(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.callsHistory;
	}
	
	/**
	 * Committed under CALLS_HISTORY and broadcast under SETTINGS_CALLS_HISTORY_TYPE.
	 */
	public static void setCallsHistoryEnable(Boolean setting, Context context)
	{	
		SettingsManager.wLock.lock();
		SettingsManager.commitValue(setting, CALLS_HISTORY, SettingsManager.SETTINGS_CALLS_HISTORY_TYPE, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.settingsManagerSet.callsHistory = setting;
		SettingsManager.wLock.unlock();	
	}
	
	/**
	 * Reads the cached messagesPin flag.
	 */
	public static boolean isMessagesPinEnable(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.messagesPin;
	}
	
	/**
	 * Committed under MESSAGES_PIN and broadcast under SETTINGS_MESSAGES_PIN_TYPE.
	 */
	public static void setMessagesPinEnable(Boolean setting, Context context)
	{	
		SettingsManager.wLock.lock();
		SettingsManager.commitValue(setting, MESSAGES_PIN, SettingsManager.SETTINGS_MESSAGES_PIN_TYPE, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.settingsManagerSet.messagesPin = setting;
		SettingsManager.wLock.unlock();	
	}
	
	/**
	 * Reads the cached notificationsCalls flag.
	 */
	public static boolean isNotificationsCallsEnable(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.notificationsCalls;
	}
	
	/**
	 * Committed under NOTIFICATIONS_CALLS and broadcast under SETTINGS_NOTIFICATIONS_CALLS_TYPE.
	 */
	public static void setNotificationsCallsEnable(Boolean setting, Context context)
	{	
		SettingsManager.wLock.lock();
		SettingsManager.commitValue(setting, NOTIFICATIONS_CALLS, SettingsManager.SETTINGS_NOTIFICATIONS_CALLS_TYPE, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.settingsManagerSet.notificationsCalls = setting;
		SettingsManager.wLock.unlock();	
	}
	
	/**
	 * Reads the cached notificationsMessages flag.
	 */
	public static boolean isNotificationsMessagesEnable(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.notificationsMessages;
	}
	
	/**
	 * Committed under NOTIFICATIONS_MESSAGES and broadcast under
	 * SETTINGS_NOTIFICATIONS_MESSAGES_TYPE.
	 */
	public static void setNotificationsMessagesEnable(Boolean setting, Context context)
	{	
		SettingsManager.wLock.lock();
		SettingsManager.commitValue(setting, NOTIFICATIONS_MESSAGES, SettingsManager.SETTINGS_NOTIFICATIONS_MESSAGES_TYPE, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.settingsManagerSet.notificationsMessages = setting;
		SettingsManager.wLock.unlock();	
	}
	
	/**
	 * Returns the stored text; nothing here checks it against encryptionsTypes.
	 */
	public static String getEncryptionType(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.encryptionType;
	}
	
	/**
	 * Any string is accepted and stored as given; it is not checked against ENCRYPTION_SOFT or
	 * ENCRYPTION_HARD.
	 */
	public static void setEncryptionType(String setting, Context context)
	{	
		SettingsManager.wLock.lock();
		// The type is null, so only the generic action is broadcast for an encryption-type change.
		SettingsManager.commitValue(setting, ENCRYPTION_TYPE, null, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.settingsManagerSet.encryptionType = setting;
		SettingsManager.wLock.unlock();	
	}
	
	/**
	 * Returns one of the lifetime labels only if a label was stored; the text is not checked here.
	 */
	public static String getMessageLifetime(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.messagesLifeTime;
	}
	
	/**
	 * The value is stored as given and not checked against messageLifetimeTypes.
	 */
	public static void setMessageLifetime(String setting, Context context)
	{	
		SettingsManager.wLock.lock();
		SettingsManager.commitValue(setting, MESSAGE_LIFETIME, SettingsManager.SETTINGS_MESSAGE_LIFETIME_TYPE, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.settingsManagerSet.messagesLifeTime = setting;
		SettingsManager.wLock.unlock();	
	}
	
	/**
	 * Returns the decoded certificate bytes held in the cache, which may be the null default if
	 * nothing has been stored.
	 */
	public static byte[] getEncryptionCertificateFileData(Context context) 
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.encryptionCertificateFileData;
	}
	
	/**
	 * Stores the certificate as Base64 text and keeps the raw bytes in the cache; only the generic
	 * action is broadcast.
	 */
	public static void setEncryptionCertificateFileData(byte[] certificateData, Context context)
	{
		// Only null is rejected; unlike setCachePinRnd, a zero-length array passes this check and
		// is committed.
		if(certificateData == null)
		{
			return;
		}
		SettingsManager.wLock.lock();

		// Encoding happens while wLock is held, so a large certificate keeps readers waiting on
		// rLock for the whole encode and database write.
		String certificateDataString = Base64.encodeToString(certificateData, Base64.DEFAULT);
		
		// A null type means listeners on per-setting actions get no notice for certificate
		// changes, only SETTINGS_MANAGER_BR.
		SettingsManager.commitValue(certificateDataString, ENCRYPTION_CERTIFICATE_FILE_DATA, null, context);
		if (SettingsManager.settingsManagerSet == null)
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		SettingsManager.settingsManagerSet.encryptionCertificateFileData = certificateData;
		
		SettingsManager.wLock.unlock();	
	}
	
	/**
	 * Reads the cached voiceRecording flag.
	 */
	public static boolean getVoiceRecording(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.voiceRecording;
	}
	
	/**
	 * Committed under VOICE_RECORDING and broadcast under SETTINGS_VOICE_RECORDING_TYPE.
	 */
	public static void setVoiceRecording(Boolean setting, Context context)
	{	
		SettingsManager.wLock.lock();
		SettingsManager.commitValue(setting, VOICE_RECORDING, SettingsManager.SETTINGS_VOICE_RECORDING_TYPE, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.settingsManagerSet.voiceRecording = setting;
		SettingsManager.wLock.unlock();	
	}
	
	/**
	 * Reads the cached serverAddress field.
	 */
	public static String getServerAddress(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.serverAddress;
	}
	
	/**
	 * The address is stored as given, with no format check here.
	 */
	public static void setServerAddress(String setting, Context context)
	{	
		SettingsManager.wLock.lock();
		SettingsManager.commitValue(setting, SERVER_ADDRESS, SettingsManager.SETTINGS_SERVER_ADDRESS_TYPE, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.settingsManagerSet.serverAddress = setting;
		SettingsManager.wLock.unlock();	
	}
	
	/**
	 * Reports whether the settings PIN is switched on; whether it has been entered this session is
	 * tracked separately by isSettingsPinVerified.
	 */
	public static boolean isSettingsPinEnable(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.settingsPin;
	}
	
	/**
	 * Changing this flag does not reset isSettingsPinVerified.
	 */
	public static void setSettingsPinEnable(Boolean setting, Context context)
	{	
		SettingsManager.wLock.lock();
		SettingsManager.commitValue(setting, SETTINGS_PIN, SettingsManager.SETTINGS_SETTINGS_PIN_TYPE, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.settingsManagerSet.settingsPin = setting;
		SettingsManager.wLock.unlock();	
	}
	
	/**
	 * Reads the cached loggingEnabled flag.
	 */
	public static boolean isLoggingEnable(Context context)
	{
		SettingsManager.rLock.lock();
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.rLock.unlock();	
		return SettingsManager.settingsManagerSet.loggingEnabled;
	}
	
	/**
	 * Committed under LOGGING_ENABLED and broadcast under SETTINGS_LOGGING_ENABLED_TYPE.
	 */
	public static void setLoggingEnable(Boolean setting, Context context)
	{	
		SettingsManager.wLock.lock();
		SettingsManager.commitValue(setting, LOGGING_ENABLED, SettingsManager.SETTINGS_LOGGING_ENABLED_TYPE, context);
		
		if (SettingsManager.settingsManagerSet == null)
		{
			SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
		}
		
		SettingsManager.settingsManagerSet.loggingEnabled = setting;
		SettingsManager.wLock.unlock();	
	}
	

	/**
	 * Reads the cached autoResendMessagesEnabled flag.
	 */
	public static boolean isAutoResendMessagesEnable(Context context) {
        SettingsManager.rLock.lock();
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.rLock.unlock();
        return SettingsManager.settingsManagerSet.autoResendMessagesEnabled;
    }

    /**
     * Setting true also makes commitValue queue an AutoResendMessageEngine database sync on the
     * SipService executor; setting false only stores and broadcasts.
     */
    public static void setAutoResendMessagesEnable(Boolean setting, Context context) {
        SettingsManager.wLock.lock();
        // The sync task is queued inside this call while wLock is held, but it runs only later on
        // the executor thread.
        SettingsManager.commitValue(setting, AUTO_RESEND_MESSAGES_ENABLED, SettingsManager.SETTINGS_AUTO_RESEND_MESSAGES_ENABLED_TYPE, context);
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.settingsManagerSet.autoResendMessagesEnabled = setting;
        SettingsManager.wLock.unlock();	
    }

    /**
     * Reads the cached isUIAvailable flag.
     */
    public static boolean isUIAvailable(Context context) {
        SettingsManager.rLock.lock();
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.rLock.unlock();
        return SettingsManager.settingsManagerSet.isUIAvailable;
    }

    /**
     * Committed under IS_UI_AVAILABLE and broadcast under SETTINGS_IS_UI_AVAILABLE_TYPE.
     */
    public static void setUIAvailable(Boolean setting, Context context) {
        SettingsManager.wLock.lock();
        SettingsManager.commitValue(setting, IS_UI_AVAILABLE, SettingsManager.SETTINGS_IS_UI_AVAILABLE_TYPE, context);
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.settingsManagerSet.isUIAvailable = setting;
        SettingsManager.wLock.unlock();	
    }

    /**
     * Reads the cached isFileEncryptionEnabled flag.
     */
    public static boolean isFileEncryptionEnable(Context context) {
        SettingsManager.rLock.lock();
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.rLock.unlock();
        return SettingsManager.settingsManagerSet.isFileEncryptionEnabled;
    }

    /**
     * Reads the cached isConferenceEnabled flag.
     */
    public static boolean isConferenceEnable(Context context) {
        SettingsManager.rLock.lock();
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.rLock.unlock();
        return SettingsManager.settingsManagerSet.isConferenceEnabled;
    }
    
    /**
     * Broadcast under SETTINGS_CONFERENCE_ENABLED, the only type string without the SETTINGS.
     * prefix.
     */
    public static void setConferenceEnabled(Boolean setting, Context context) {
        SettingsManager.wLock.lock();
        SettingsManager.commitValue(setting, CONFERENCE_ENABLED, SettingsManager.SETTINGS_CONFERENCE_ENABLED, context);
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.settingsManagerSet.isConferenceEnabled = setting;
        SettingsManager.wLock.unlock();	
    }
    
    /**
     * Committed under FILE_ENCRYPTION and broadcast under SETTINGS_FILE_ENCRYPTION_TYPE.
     */
    public static void setFileEncryptionEnabled(Boolean setting, Context context) {
        SettingsManager.wLock.lock();
        SettingsManager.commitValue(setting, FILE_ENCRYPTION, SettingsManager.SETTINGS_FILE_ENCRYPTION_TYPE, context);
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.settingsManagerSet.isFileEncryptionEnabled = setting;
        SettingsManager.wLock.unlock();	
    }

    /**
     * Reads the cached isFileEncryptionForMeEnabled flag.
     */
    public static boolean isFileEncryptionForMeEnable(Context context) {
        SettingsManager.rLock.lock();
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.rLock.unlock();
        return SettingsManager.settingsManagerSet.isFileEncryptionForMeEnabled;
    }

    /**
     * Committed under FILE_ENCRYPTION_FOR_ME and broadcast under
     * SETTINGS_FILE_ENCRYPTION_FOR_ME_TYPE.
     */
    public static void setFileEncryptionForMeEnable(Boolean setting, Context context) {
        SettingsManager.wLock.lock();
        SettingsManager.commitValue(setting, FILE_ENCRYPTION_FOR_ME, SettingsManager.SETTINGS_FILE_ENCRYPTION_FOR_ME_TYPE, context);
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.settingsManagerSet.isFileEncryptionForMeEnabled = setting;
        SettingsManager.wLock.unlock();	
    }

    /**
     * Returns the stored folder string as given; nothing here checks that the folder exists.
     */
    public static String getFileEncryptionFolder(Context context) {
        SettingsManager.rLock.lock();
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.rLock.unlock();
        return SettingsManager.settingsManagerSet.fileEncryptionFolder;
    }

    /**
     * Stores the folder text without checking or creating the folder.
     */
    public static void setFileEncryptionFolder(String setting, Context context) {
        SettingsManager.wLock.lock();
        SettingsManager.commitValue(setting, FILE_ENCRYPTION_FOLDER, SettingsManager.SETTINGS_FILE_ENCRYPTION_FOLDER_TYPE, context);
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.settingsManagerSet.fileEncryptionFolder = setting;
        SettingsManager.wLock.unlock();	
    }

    /**
     * Reads the cached fileEncryptionLifetime label.
     */
    public static String getFileEncryptionLifetime(Context context) {
        SettingsManager.rLock.lock();
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.rLock.unlock();
        return SettingsManager.settingsManagerSet.fileEncryptionLifetime;
    }

    /**
     * The label is stored as given and not checked against decryptedFileLifetimeTypes.
     */
    public static void setFileEncryptionLifetime(String setting, Context context) {
        SettingsManager.wLock.lock();
        SettingsManager.commitValue(setting, FILE_ENCRYPTION_LIFETIME, SettingsManager.SETTINGS_FILE_ENCRYPTION_LIFETIME_TYPE, context);
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.settingsManagerSet.fileEncryptionLifetime = setting;
        SettingsManager.wLock.unlock();	
    }

    /**
     * Reads the cached fileEncryptionEmailSubject text.
     */
    public static String getFileEncryptionEmailSubject(Context context) {
        SettingsManager.rLock.lock();
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.rLock.unlock();
        return SettingsManager.settingsManagerSet.fileEncryptionEmailSubject;
    }

    /**
     * Committed under FILE_ENCRYPTION_EMAIL_SUBJECT and broadcast under
     * SETTINGS_FILE_ENCRYPTION_EMAIL_SUBJECT_TYPE.
     */
    public static void setFileEncryptionEmailSubject(String setting, Context context) {
        SettingsManager.wLock.lock();
        SettingsManager.commitValue(setting, FILE_ENCRYPTION_EMAIL_SUBJECT, SettingsManager.SETTINGS_FILE_ENCRYPTION_EMAIL_SUBJECT_TYPE, context);
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.settingsManagerSet.fileEncryptionEmailSubject = setting;
        SettingsManager.wLock.unlock();	
    }

    /**
     * Reads the cached fileEncryptionEmailBody text.
     */
    public static String getFileEncryptionEmailBody(Context context) {
        SettingsManager.rLock.lock();
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.rLock.unlock();
        return SettingsManager.settingsManagerSet.fileEncryptionEmailBody;
    }

    /**
     * Committed under FILE_ENCRYPTION_EMAIL_BODY and broadcast under
     * SETTINGS_FILE_ENCRYPTION_EMAIL_BODY_TYPE.
     */
    public static void setFileEncryptionEmailBody(String setting, Context context) {
        SettingsManager.wLock.lock();
        SettingsManager.commitValue(setting, FILE_ENCRYPTION_EMAIL_BODY, SettingsManager.SETTINGS_FILE_ENCRYPTION_EMAIL_BODY_TYPE, context);
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.settingsManagerSet.fileEncryptionEmailBody = setting;
        SettingsManager.wLock.unlock();	
    }

    /**
     * Reads the cached emailActivationData text.
     */
    public static String getEmailActivationData(Context context) {
        SettingsManager.rLock.lock();
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.rLock.unlock();
        return SettingsManager.settingsManagerSet.emailActivationData;
    }

    /**
     * Committed under EMAIL_ACTIVATION_DATA and broadcast under
     * SETTINGS_EMAIL_ACTIVATION_DATA_TYPE.
     */
    public static void setEmailActivationData(String setting, Context context) {
        SettingsManager.wLock.lock();
        SettingsManager.commitValue(setting, EMAIL_ACTIVATION_DATA, SettingsManager.SETTINGS_EMAIL_ACTIVATION_DATA_TYPE, context);
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.settingsManagerSet.emailActivationData = setting;
        SettingsManager.wLock.unlock();	
    }

    /**
     * Reads the cached licenseCheckData text.
     */
    public static String getLicenseCheckData(Context context) {
        SettingsManager.rLock.lock();
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.rLock.unlock();
        return SettingsManager.settingsManagerSet.licenseCheckData;
    }

    /**
     * Committed under LICENSE_CHECK_DATA and broadcast under SETTINGS_LICENSE_CHECK_DATA_TYPE.
     */
    public static void setLicenseCheckData(String setting, Context context) {
        SettingsManager.wLock.lock();
        SettingsManager.commitValue(setting, LICENSE_CHECK_DATA, SettingsManager.SETTINGS_LICENSE_CHECK_DATA_TYPE, context);
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.settingsManagerSet.licenseCheckData = setting;
        SettingsManager.wLock.unlock();	
    }

    /**
     * Reads the cached userSecret text.
     */
    public static String getUserSecret(Context context) {
        SettingsManager.rLock.lock();
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.rLock.unlock();
        return SettingsManager.settingsManagerSet.userSecret;
    }
    
    /**
     * Committed under USER_SECRET; the broadcast carries only the pid extra, not the value itself.
     */
    public static void setUserSecret(String setting, Context context) {
        SettingsManager.wLock.lock();
        SettingsManager.commitValue(setting, USER_SECRET, SettingsManager.SETTINGS_USER_SECRET_TYPE, context);
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.settingsManagerSet.userSecret = setting;
        SettingsManager.wLock.unlock();	
    }

    /**
     * Reads the cached createCertificateData text.
     */
    public static String getCreateCertificateData(Context context) {
        SettingsManager.rLock.lock();
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.rLock.unlock();
        return SettingsManager.settingsManagerSet.createCertificateData;
    }

    /**
     * Committed under CREATE_CERTIFICATE_DATA and broadcast under
     * SETTINGS_CREATE_CERTIFICATE_TYPE.
     */
    public static void setCreateCertificateData(String setting, Context context) {
        SettingsManager.wLock.lock();
        SettingsManager.commitValue(setting, CREATE_CERTIFICATE_DATA, SettingsManager.SETTINGS_CREATE_CERTIFICATE_TYPE, context);
        if (SettingsManager.settingsManagerSet == null)
            SettingsManager.settingsManagerSet = SettingsManager.getAllSettings(context);
        SettingsManager.settingsManagerSet.createCertificateData = setting;
        SettingsManager.wLock.unlock();	
    }
    
    /**** BROADCAST METHODS ****/
	public static void registerReceiver(Context context) throws Exception {
		// A new receiver is created on every call, even if one is already registered, and the
		// field then points only at the newest one.
		SettingsManager.settingsBR = new SettingsManagerBR();
		// The filter is built once and reused, so repeated calls add no duplicate actions.
		if(SettingsManager.filter == null) {
			SettingsManager.filter = new IntentFilter();
			SettingsManager.filter.addAction(SettingsManager.SETTINGS_MANAGER_BR);
		}
		try {
			// A registration failure is only logged, so the method returns normally and settingsBR
			// still holds the unregistered receiver.
			Receivers.registerNotExported(context, SettingsManager.settingsBR, SettingsManager.filter);
		} catch(Exception e) {
			Log.e(SettingsManager.class.getName(), "registerReceiver Exception: "+e.toString());
		}
	}
	
	/**
	 * Unregisters only the receiver currently held in settingsBR; a receiver replaced by an
	 * earlier registerReceiver call is not touched here.
	 */
	public static void unregisterReceiver(Context context) throws Exception {
		// Returns quietly when registerReceiver has never run.
		if(SettingsManager.settingsBR == null) {
			return;
		}
		try {
			// settingsBR is left in place afterwards, so addListener and removeListener keep
			// reaching the same receiver object after it stops receiving.
			context.unregisterReceiver(SettingsManager.settingsBR);
		} catch(Exception e) {
			Log.e(SettingsManager.class.getName(), "unregisterReceiver Exception: "+e.getMessage());
		}
	}
	
	/**
	 * Returns false without side effects when the listener is null or no receiver has been created
	 * yet, so it must follow registerReceiver.
	 */
	public static boolean addListener(ISettingsManagerListener listener) {
		if(listener == null) {
			return false;
		}
		if(SettingsManager.settingsBR == null) {
			return false;
		}
		// Listeners are held by the current receiver instance, so a later registerReceiver call
		// starts with a new receiver.
		return SettingsManager.settingsBR.addListener(listener);
	}
	
	/**
	 * Returns false for a null listener or a missing receiver, otherwise the receiver's own
	 * result.
	 */
	public static boolean removeListener(ISettingsManagerListener listener) {
		if(listener == null) {
			return false;
		}
		if(SettingsManager.settingsBR == null) {
			return false;
		}
		// Removes only from the receiver now held; a listener added before a later
		// registerReceiver call stays with the old receiver.
		return SettingsManager.settingsBR.removeListener(listener);
	}
}
